/*
 * Downloads the media a chat message refers to and writes the local result back to the database.
 * createSubTasks picks sources by message type: one video for video messages, one audio file for
 * audio messages, and one sub-task per video attachment not yet downloaded for AR messages; other
 * types get none. For AR messages, MessageSubTask.setDownloadId tags the matching attachment video
 * with the download id, and onComplete stores the saved path on that video; for the other types it
 * stores the path on the message itself and saves it.
 */
package com.cysavik.service.download.tasks;

import android.net.Uri;

import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.exception.FatalException;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ResultObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageDownloadTask extends BaseDownloadTask<Message> {

    public MessageDownloadTask(Message item, ResultObserver<Integer> subscriber, boolean showNotification) {
        super(item, subscriber, NOTIFICATION_TYPE.TYPE_MESSAGE, showNotification);
    }

    @Override
    public final int computeId() {
        // Equal messages share an id; computed in the base constructor from item alone.
        return item.hashCode();
    }

    @Override
    public final float getWeight() {
        return 1f;
    }

    @Override
    public final ArrayList<BaseDownloadSubTask> createSubTasks() {
        ArrayList<BaseDownloadSubTask> subTasks = new ArrayList<>();

        try {
            // A null type makes the switch throw NullPointerException, which the catch below
            // reports; the list is then returned as far as it was filled.
            switch (item.getType()) {
                case "video_ar":
                case "loaded_video": {
                    Uri src = Uri.parse(item.getVideo().getUrl());
                    Uri dest = Uri.parse(AppUtils.getMessageFile(item).getPath());
                    File file = new File(dest.toString());
                    // The file is fetched again unless it exists and the message is flagged
                    // downloaded; e.g. a file present on an unflagged message is downloaded anew.
                    if (!(file.exists() && item.isMediaDownloaded()))
                        subTasks.add(new MessageSubTask(taskId, src, dest, item));
                    break;
                }

                case "audio_sticker":
                case "audio": {
                    Uri src = Uri.parse(item.getAudio().getFile_url());
                    // Audio files are named from the audio id and the message type.
                    Uri dest = Uri.parse(AppUtils.getMediaFile(item.getAudio().getId().toString(), item.getType()).getPath());
                    File file = new File(dest.toString());
                    if (!(file.exists() && item.isMediaDownloaded()))
                        subTasks.add(new MessageSubTask(taskId, src, dest, item));
                    break;
                }

                case "geo_ar":
                case "ar": {
                    ChatARObject chatARObject = item.getAr_object();
                    // The DAO session is set on the AR object, and on each attachment below,
                    // before their related rows are read.
                    chatARObject.__setDaoSession(CacheDatabase2.getCallbacks());
                    List<ARMediaAttach> arMediaAttaches = chatARObject.getMedia();
                    for (ARMediaAttach content : arMediaAttaches) {
                        content.__setDaoSession(CacheDatabase2.getCallbacks());
                        // Only VIDEO attachments whose own downloaded flag is false need a
                        // sub-task.
                        if (!content.getType().equals(ArContent.Type.VIDEO.toString()) || content.isDownloaded())
                            continue;
                        ChatVideo chatVideo = content.getVideo();
                        Uri src = Uri.parse(chatVideo.getUrl());
                        Uri dest = Uri.parse(AppUtils.getMediaFile(chatVideo.getId().toString(), "loaded_video").getPath());
                        File file = new File(dest.toString());
                        // The skip check uses the message-level flag, as for the other types, not
                        // the attachment's flag.
                        if (!(file.exists() && item.isMediaDownloaded()))
                            subTasks.add(new MessageSubTask(taskId, src, dest, item));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing video or audio object, is reported with the type and
            // ends sub-task creation early.
            CysavikApp.reportNonFatal(new FatalException("Message type "+ item.getType() +" "+ e.getMessage()));
        }

        return subTasks;
    }

    static final class MessageSubTask extends BaseDownloadSubTask<Message> {

        MessageSubTask(int taskId, Uri src, Uri dest, Message item) {
            super(taskId, src, dest, item);
        }


        @Override
        public final void setDownloadId(int downloadId) {
            super.setDownloadId(downloadId);
            // For AR messages, only the VIDEO attachment not yet downloaded whose URL matches
            // the one this sub-task fetches is named with this downloadId.
            if (item.getType().equals("ar") || item.getType().equals("geo_ar")) {
                // Matching is by URL, so several undownloaded video attachments with the same URL
                // all receive this id.
                Iterator<ARMediaAttach> iterator = item.getAr_object().getMedia().iterator();
                while (iterator.hasNext()) {
                    ARMediaAttach content = iterator.next();
                    if (!content.getType().equals(ArContent.Type.VIDEO.toString()) || content.isDownloaded()
                            || !content.getVideo().getUrl().equals(downloadUrl.toString()))
                        continue;
                    content.getVideo().setName(String.valueOf(downloadId));
                }
            }
        }

        @Override
        public final void onComplete() {
            // Status is set COMPLETED first, so a failure below is only printed and never turns
            // the sub-task into ERROR.
            super.onComplete();
            new StringBuilder().append("message on complete, download url = ").append(downloadUrl);
            new StringBuilder().append("message on complete, dest url = ").append(destUrl);
            try {
                if (item.getType().equals("geo_ar") || item.getType().equals("ar")) {
                    Iterator<ARMediaAttach> iterator = item.getAr_object().getMedia().iterator();
                    while (iterator.hasNext()) {
                        ARMediaAttach attach = iterator.next();
                        // Unlike setDownloadId, this loop does not skip attachments already
                        // flagged downloaded.
                        if (!attach.getType().equals(ArContent.Type.VIDEO.toString()))
                            continue;
                        ChatVideo video = attach.getVideo();

                        // The first video whose URL equals this download's source gets the saved
                        // path and is written back with insertOrReplace; the loop then stops.
                        if (video.getUrl().equals(downloadUrl.toString())) {
                            video.setOriginal_path(destUrl.getPath());
                            CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(video);
                            break;
                        }
                    }
                } else {
                    // For video and audio messages the path goes on the message; status is set to
                    // 2 unless User.isTutor accepts the owner id, and update persists both.
                    item.setLocal_path(destUrl.getPath());
                    if (!User.isTutor(item.getOwner_rel_id()))
                        item.setStatus(2);
                    item.update();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public final void onError(Throwable throwable) {
            super.onError(throwable);
            // Removes the file at the destination path.
            new File(destUrl.toString()).delete();
        }
    }
}
