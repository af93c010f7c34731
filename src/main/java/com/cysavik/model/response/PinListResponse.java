/*
 * Gson response body: the JSON "result" array becomes a list of pin models.
 */
package com.cysavik.model.response;

import com.google.gson.annotations.SerializedName;
import com.cysavik.database2.PinModelBase;

import java.util.List;

public final class PinListResponse {

    @SerializedName("result")
    public List<PinModelBase> results;
}
