package com.cysavik.util.ids;

import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.StickerStruct;
import com.cysavik.database2.Sticker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * After a sticker's archive is unpacked into {dir}/{name}/ as {name}_{frame}.png files, records
 * the frames found there as the sticker's StickerStruct (id = the sticker's server id).
 */
public final class StickerUnzipper {

    public static StickerStruct process(File dir, Sticker sticker) {
        String name = sticker.getNameWithoutPrefix();
        File stickerDir = new File(dir, name);
        File[] files = stickerDir.listFiles();
        List<String> frames = new ArrayList<>();
        String prefix = name + "_";
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.startsWith(prefix) && fileName.endsWith(".png")) {
                    String frame = fileName.substring(prefix.length(), fileName.length() - 4);
                    if (!frame.isEmpty() && frame.matches("\\d+")) {
                        frames.add(frame);
                    }
                }
            }
        }
        if (frames.isEmpty()) {
            return null;
        }
        Collections.sort(frames, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        StringBuilder joined = new StringBuilder();
        for (String frame : frames) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(frame);
        }
        Long group = sticker.getGroup();
        StickerStruct struct = new StickerStruct(sticker.getServer_id(), name, joined.toString(), group == null ? 0L : group);
        CacheDatabase.getCallbacks().getStickerStructDao().insertOrReplace(struct);
        return struct;
    }
}
