/*
 * Deletes the media file stored on the device for a single message, off the calling thread, when
 * MessageLoader.deleteMessage submits it to the common pool. The message type decides where the
 * file is. Images and videos are removed and then rescanned so the media index drops the path,
 * while audio files are only deleted.
 */
package com.cysavik.model.chat.messages;

import android.media.MediaScannerConnection;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Message;

import java.io.File;

final class MessageFileDeleter implements Runnable {

  final Message message;
  final MessageLoader loader;

  MessageFileDeleter(MessageLoader loader, Message message) {
    this.loader = loader;
    this.message = message;
  }

  @Override public final void run() {
    switch (message.getType()) {
      case "loaded_image": {
        File file = null;
        if (message.getIs_mine() && message.getLocal_path() != null) {
          // Own images keep a "file:"-prefixed URI, so the first five characters are cut:
          // "file:/a/b.jpg" becomes "/a/b.jpg".
          file = new File(message.getLocal_path().substring("file:".length()));
        } else if (message.getSupportUrl() != null) {
          // Received images are cached under IMAGE_DIR, named by the hash code of the support URL;
          // a negative hash gives a name like "-12345.jpeg".
          file = new File(
              MediaStorage.IMAGE_DIR + "/" + String.valueOf(message.getSupportUrl().hashCode()) + ".jpeg");
        }

        if (file != null && file.exists()) {
          file.delete();
          // Scanning a path that no longer exists lets the media store remove its stale entry, so
          // deleted media stop showing in galleries.
          MediaScannerConnection.scanFile(CysavikApp.getInstance().getApplicationContext(), new String[] {
              file.getPath() }, null, null);
        }
        break;
      }
      case "loaded_video":
      case "video_ar": {
        if (message.getLocal_path() != null) {
          // Video paths are used as stored, with no "file:" prefix removed, unlike own images.
          File file = new File(message.getLocal_path());
          if (file.exists()) {
            file.delete();
            MediaScannerConnection.scanFile(CysavikApp.getInstance().getApplicationContext(), new String[] {
                file.getPath() }, null, null);
          }
        }
        break;
      }

      case "audio": {
        if (message.getLocal_path() != null) {
          File file = new File(message.getLocal_path());
          if (file.exists()) {
            // Audio files are not passed to the media scanner, unlike images and video.
            file.delete();
          }
        }
        break;
      }
    }
  }
}
