// Stand-in for the VK Android SDK (com.vk.sdk.api.methods): builds the video.save request.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiVideo {
    public VKRequest save(VKParameters params) {
        return new VKRequest("video.save", params);
    }
}
