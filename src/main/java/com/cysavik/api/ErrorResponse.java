package com.cysavik.api;

import com.google.gson.a.c;

/**
 * Error payload; fullName and phone arrive as string arrays.
 */
public class ErrorResponse {
    @c(a = "detail")
    protected String detail;
    @c(a = "type")
    protected String type;
    @c(a = "code")
    protected String code;
    @c(a = "full_name")
    protected String[] fullName;
    @c(a = "phone")
    protected String[] phone;
    @c(a = "wait")
    protected String wait;
}
