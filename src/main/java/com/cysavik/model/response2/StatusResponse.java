/*
 * Gson-mapped response in which the JSON "code" value lands in statusCode.
 */
package com.cysavik.model.response2;

import com.google.gson.annotations.SerializedName;

public final class StatusResponse {
    @SerializedName("code")
    public String statusCode;
}
