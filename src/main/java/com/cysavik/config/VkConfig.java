package com.cysavik.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** VK sharing settings: the device languages (ISO 639-1) for which VK sharing is offered. */
public final class VkConfig {
    public static final Set<String> VK_LANGUAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ru", "uk", "be", "kk", "hy", "az", "ka", "ky", "uz", "tg", "ro")));

    private VkConfig() {
    }
}
