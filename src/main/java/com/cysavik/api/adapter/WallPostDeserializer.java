/*
 * Turns a wall post JSON into a WallPost whose raw owner, likes, comments and media are promoted
 * into their persisted relations, with likes and comments taking the post id. For posts owned by
 * the signed-in user it also updates a PostInfo row that accumulates new likes and comments
 * between fetches. The post type then picks which media to promote: an AR object with its
 * attachments, an image, or a video; other types get no media.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.PostInfo;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.WallPost;
import com.cysavik.model.chat.CurrentUser;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;

public final class WallPostDeserializer implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        WallPost wallPost = this.gson.fromJson(jsonObject, WallPost.class);
        // The owner is required, since its id is read below.
        wallPost.setOwner(wallPost.getNonSafeOwner());
        wallPost.getNonSafeLikes().setId(wallPost.getId());
        wallPost.setLikes(wallPost.getNonSafeLikes());
        wallPost.getNonSafeComments().setId(wallPost.getId());
        wallPost.setComments(wallPost.getNonSafeComments());
        PostInfo postInfo;
        // for own posts, track how many likes and comments arrived since the last sync
        if (wallPost.getNonSafeOwner().getId().longValue() == CurrentUser.getCurrentUserId()) {
            postInfo = CacheDatabase.getCallbacks().getPostInfoDao().load(wallPost.getId());
            if (postInfo == null) {
                // A post seen for the first time gets a fresh PostInfo, and only its totals are
                // set below.
                postInfo = new PostInfo(wallPost.getId());
            } else {
                // New counts add the growth since the stored totals: stored likes 10 with 2 new,
                // fetched 13, gives 2 + (13 - 10) = 5 new; a drop in count lowers the new count by
                // the same amount.
                postInfo.setNewLikesCount((wallPost.getNonSafeLikes().getCount() - postInfo.getLikesCount()) + postInfo.getNewLikesCount());
                postInfo.setNewCommentsCount((wallPost.getNonSafeComments().getCount() - postInfo.getCommentsCount()) + postInfo.getNewCommentsCount());
            }
            // In both cases the totals become the fetched counts, so the next fetch measures
            // growth from here.
            postInfo.setLikesCount(wallPost.getNonSafeLikes().getCount());
            postInfo.setCommentsCount(wallPost.getNonSafeComments().getCount());
            CacheDatabase.getCallbacks().getPostInfoDao().insertOrReplace(postInfo);
        }
        String type = wallPost.getType();
        int typeIndex = -1;
        // A null type throws here; unlisted types keep -1 and get no media.
        switch (type) {
            case "ar":
                typeIndex = 0;
                break;
            case "image":
                typeIndex = 1;
                break;
            case "video":
                typeIndex = 2;
                break;
            case "video_ar":
                typeIndex = 3;
                break;
            default:
                break;
        }
        ChatARObject arObject;
        switch (typeIndex) {
            case 0:
                // The AR object takes the post id, and every media and model attachment is pointed
                // at it through ar_obj_id.
                arObject = wallPost.getNotSafeArObj();
                arObject.setId(wallPost.getId());
                List media = arObject.getNonSafeMedia();
                if (media != null) {
                    Iterator mediaIterator = media.iterator();
                    while (mediaIterator.hasNext()) {
                        ARMediaAttach aRMediaAttach = (ARMediaAttach) mediaIterator.next();
                        aRMediaAttach.setAr_obj_id(arObject.getId());
                        // Attachments whose type equals the image content type keep their image;
                        // all others are handled as video.
                        if (aRMediaAttach.getType().equals(ArContent.Type.IMAGE.toString())) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("WallPostDeserializer arMediaAttach.getNonSafeImage() = ");
                            stringBuilder.append(aRMediaAttach.getNonSafeImage().getId());
                            aRMediaAttach.setImage(aRMediaAttach.getNonSafeImage());
                        } else {
                            StringBuilder stringBuilder2 = new StringBuilder();
                            stringBuilder2.append("WallPostDeserializer arMediaAttach.getNonSafeVideo() = ");
                            stringBuilder2.append(aRMediaAttach.getNonSafeVideo().getId());
                            aRMediaAttach.setVideo(aRMediaAttach.getNonSafeVideo());
                        }
                    }
                }
                List modelAttaches = arObject.getNonSafeModels();
                if (modelAttaches != null) {
                    Iterator modelIterator = modelAttaches.iterator();
                    while (modelIterator.hasNext()) {
                        ARModelAttach aRModelAttach = (ARModelAttach) modelIterator.next();
                        aRModelAttach.setAr_obj_id(arObject.getId());
                        // Each model attachment promotes its raw model into the persisted
                        // relation.
                        aRModelAttach.setAr_model(aRModelAttach.getNotSafeARModel());
                    }
                }
                // ar_object must be present in the JSON or this throws; a title must carry both
                // text and color.
                if (jsonObject.getAsJsonObject("ar_object").has("title")) {
                    JsonObject titleObject = jsonObject.getAsJsonObject("ar_object").getAsJsonObject("title");
                    arObject.setTitle_text(titleObject.get("text").getAsString());
                    arObject.setTitle_color(titleObject.get("color").getAsString());
                }
                wallPost.setAr_object(arObject);
                break;
            case 1:
                wallPost.setImage(wallPost.getNonSafeImage());
                break;
            case 2:
            // Plain video and video_ar posts both promote only the video; video_ar gets no AR
            // object here.
            case 3:
                wallPost.setVideo(wallPost.getNonSafeVideo());
                break;
            default:
                break;
        }
        return wallPost;
    }
}
