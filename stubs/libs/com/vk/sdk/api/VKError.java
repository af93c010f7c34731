// Stand-in for the VK Android SDK (com.vk.sdk.api): an error of a VK call.
package com.vk.sdk.api;

public class VKError {
    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError{" + errorCode + ", " + errorMessage + "}";
    }
}
