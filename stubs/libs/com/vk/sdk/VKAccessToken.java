// Stand-in for the VK Android SDK (com.vk.sdk): the token a VK login would return.
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;
    public String userId;
}
