/*
 * Extends the paged message list with an updates list and the server time, both read by Gson from
 * the same reply.
 */
package com.cysavik.api.response;

import com.google.gson.annotations.SerializedName;
import com.cysavik.database2.Message;

import java.util.List;

@SuppressWarnings("CanBeFinal")
public class MessagePage extends PagedResponse<Message> {
    public static final String KIND = "a";

    @SerializedName("updates")
    public List<Message> updates;
    @SerializedName("server_time")
    public double serverTime;
}
