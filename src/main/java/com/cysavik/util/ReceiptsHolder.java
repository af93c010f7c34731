/*
 * Exposes read, delivered and played receipt lists with an add method for each, plus a string id
 * and an internal numeric id.
 */
package com.cysavik.util;

import com.cysavik.database2.Delivered;
import com.cysavik.database2.Played;
import com.cysavik.database2.Read;

import java.util.List;

public interface ReceiptsHolder {

    List<Read> getReadList();

    List<Delivered> getDeliveredList();

    List<Played> getPlayedList();

    void addPlayed(Played params);

    void addDelivered(Delivered deliveredRequestBuilder);

    void addRead(Read readsArray);

    String getId();

    Long getInternalId();
}
