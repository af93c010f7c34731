// Stand-in for the VK Android SDK (com.vk.sdk.api): the parameters of a VK request (a plain map).
package com.vk.sdk.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKParameters extends LinkedHashMap<String, Object> {
    public VKParameters() {
    }

    public VKParameters(Map<String, Object> from) {
        super(from);
    }
}
