// Stand-in for the VK Android SDK (com.vk.sdk.api): the answer of a VK request.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public String responseString;
    public VKRequest request;
}
