/*
 * Builds a chat's media gallery list from the local message table and drops entries whose media
 * cannot be shown locally. It also picks, for a single message, either its local file path or its
 * support URL.
 */
package com.cysavik.util.chat;

import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final public class ChatMediaUtils {

    /**
     * Fetches the chat's image, video, AR video and audio messages oldest first. The query result
     * is copied into an ArrayList so the loop can remove entries through its iterator.
     */
    public static List<Message> getMediaMessages(long id) {
        final MessageDao messageDao = CacheDatabase2.getCallbacks().getMessageDao();
        final QueryBuilder<Message> builder = messageDao.queryBuilder();
        final WhereCondition condition = builder.or(
                MessageDao.Properties.Type.eq("loaded_image"),
                MessageDao.Properties.Type.eq("loaded_video"),
                MessageDao.Properties.Type.eq("video_ar"),
                MessageDao.Properties.Type.eq("audio"));
        final List<Message> media = new ArrayList<>(builder.where(MessageDao.Properties.Chat.eq(id), condition)
                .orderAsc(MessageDao.Properties.Timestamp)
                .list());
        final Iterator<Message> iter = media.iterator();
        Message message;
        while (iter.hasNext()) {
            message = iter.next();

            // Drop media messages whose local file is missing
            switch (message.getType()) {
                case "video_ar":
                case "loaded_video":
                    // Videos are kept whenever a local path is recorded; the file itself is not
                    // checked.
                    if (message.getLocal_path() != null) {

                    } else {
                        iter.remove();
                    }
                    break;
                case "loaded_image":
                    if (message.isLoadedImage()) {

                    } else if (message.getLocal_path() != null) {
                        final String localPath = message.getLocal_path();
                        // Only the first five characters of a path starting with file are dropped,
                        // so file:/sdcard/a.jpg is checked as /sdcard/a.jpg. Audio has no case in
                        // this switch and is always kept.
                        final String path = localPath.startsWith("file") ? localPath.substring(5) : localPath;
                        if (!new File(path).exists()) {
                            iter.remove();
                        }
                    } else {
                        iter.remove();
                    }
                    break;
            }
        }

        return media;
    }

    /**
     * The local path is returned only if a file exists at that path minus its first five
     * characters; otherwise the support URL is returned.
     */
    public static String getMediaPath(Message message) {
        return message.getLocal_path() != null && new File(message.getLocal_path().substring(5)).exists() ?
                message.getLocal_path() : message.getSupportUrl();
    }
}
