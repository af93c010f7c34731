// Stand-in for the VK Android SDK (com.vk.sdk.api): a VK API call; with no VK session here every call ends in an error.
package com.vk.sdk.api;

public class VKRequest {
    public final String methodName;
    public final VKParameters parameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(VKRequestListener listener) {
        if (listener != null) {
            listener.onError(new VKError(5, "User authorization failed: no VK session"));
        }
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
