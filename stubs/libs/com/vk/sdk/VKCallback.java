// Stand-in for the VK Android SDK (com.vk.sdk): result callback of VK calls.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
