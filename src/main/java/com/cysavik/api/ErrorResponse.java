/*
 * Holds an error body that Gson maps from JSON. Detail, type, code and wait are single strings,
 * while full_name and phone arrive as string arrays.
 */
package com.cysavik.api;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    @SerializedName("detail")
    protected String detail;
    @SerializedName("type")
    protected String type;
    @SerializedName("code")
    protected String code;
    @SerializedName("full_name")
    protected String[] fullName;
    @SerializedName("phone")
    protected String[] phone;
    @SerializedName("wait")
    protected String wait;
}
