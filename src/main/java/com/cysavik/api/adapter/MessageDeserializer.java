/*
 * Turns a server message JSON into a Message tied to the local cache: Gson fills the fields, with
 * users and stickers going through their own deserializers, an internal id is derived from the
 * server id, and times are scaled to milliseconds. Delivery, read and played receipts are parsed
 * next, and each new one is inserted into its DAO and announced on the EventBus, so deserializing
 * has side effects beyond the returned object. The type string then picks a branch that promotes
 * the raw nested payload (image, audio, video, sticker, action, call, location, AR object or
 * target user) into its persisted relation, mostly under the internal id. Unlisted types keep only
 * the common fields.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Action;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatCall;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Delivered;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.Played;
import com.cysavik.database2.Read;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.enums.MessageStatus;
import com.cysavik.events.Event;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MessageDeserializer implements JsonDeserializer {
    /**
     * Nested users and stickers go through UserDeserializer and StickerDeserializer, including the
     * user read by hand for type user.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).registerTypeAdapter(Sticker.class, new StickerDeserializer()).create();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        Message message = this.gson.fromJson(jsonObject, Message.class);
        // Attaching the DAO session lets the greenDAO relation getters below, such as
        // getDeliveredList, load stored rows for this message.
        message.__setDaoSession(CacheDatabase2.getCallbacks());
        // The receipts and the nested image, video, action, call, location and AR object all key
        // on this hash of the server id.
        message.setInternalId(AppUtils.hashString(message.getId()));
        // server times are in seconds, stored as milliseconds
        long created = (long) (jsonObject.get("created").getAsDouble() * 1000.0d);
        // The client creation time is optional and is left untouched when the key is absent.
        if (jsonObject.has("client_creation_time")) {
            message.setClientCreationTime((long) (jsonObject.get("client_creation_time").getAsDouble() * 1000.0d));
        }
        message.setTimestamp(created);
        // delivered_ids maps a user id string to seconds; e.g. {"42": 10} builds a Delivered from
        // 42, 10000 and the internal id.
        JsonElement deliveredIds = jsonObject.get("delivered_ids");
        if (deliveredIds != null) {
            List<Delivered> deliveredList = message.getDeliveredList();
            for (Map.Entry<String, Integer> entry : ((Map<String, Integer>) new Gson().fromJson(deliveredIds, new DeliveredIdsType().getType())).entrySet()) {
                // The seconds are widened to long before multiplying, so large values do not
                // overflow int; a non-numeric key throws NumberFormatException.
                Delivered delivered = new Delivered(Long.valueOf(entry.getKey()).longValue(), ((long) entry.getValue().intValue()) * 1000, message.getInternalId());
                // contains uses Delivered's equals against rows already stored for this message,
                // so a receipt seen before is neither inserted nor announced again.
                if (!deliveredList.contains(delivered)) {
                    message.addDelivered(delivered);
                    CacheDatabase2.getCallbacks().getDeliveredDao().insert(delivered);
                    // One event is posted per new receipt, so a message newly delivered to three
                    // users posts three DELIVERED events.
                    EventBus.getDefault().post(new Event.MessageStatusEvent(MessageStatus.DELIVERED, message));
                }
            }
        }
        // The variable is reused for read_ids, which follow the delivered pattern with their own
        // list, DAO and READ status.
        deliveredIds = jsonObject.get("read_ids");
        if (deliveredIds != null) {
            List<Read> readList = message.getReadList();
            for (Map.Entry<String, Integer> readEntry : ((Map<String, Integer>) new Gson().fromJson(deliveredIds, new ReadIdsType().getType())).entrySet()) {
                Read read = new Read(Long.valueOf(readEntry.getKey()).longValue(), ((long) readEntry.getValue().intValue()) * 1000, message.getInternalId());
                if (!readList.contains(read)) {
                    message.addRead(read);
                    CacheDatabase2.getCallbacks().getReadDao().insert(read);
                    EventBus.getDefault().post(new Event.MessageStatusEvent(MessageStatus.READ, message));
                }
            }
        }
        // played_ids are handled the same way and post PLAYED events.
        deliveredIds = jsonObject.get("played_ids");
        if (deliveredIds != null) {
            List<Played> playedList = message.getPlayedList();
            for (Map.Entry<String, Integer> playedEntry : ((Map<String, Integer>) new Gson().fromJson(deliveredIds, new PlayedIdsType().getType())).entrySet()) {
                Played played = new Played(Long.valueOf(playedEntry.getKey()).longValue(), ((long) playedEntry.getValue().intValue()) * 1000, message.getInternalId());
                if (!playedList.contains(played)) {
                    message.addPlayed(played);
                    CacheDatabase2.getCallbacks().getPlayedDao().insert(played);
                    EventBus.getDefault().post(new Event.MessageStatusEvent(MessageStatus.PLAYED, message));
                }
            }
        }
        // owner_id is required; comparing it with the signed-in user's id sets whether the message
        // is mine.
        long owner_rel_id = jsonObject.get("owner_id").getAsLong();
        message.setOwner_rel_id(owner_rel_id);
        message.setIs_mine(owner_rel_id == CurrentUser.getCurrentUserId());
        // Every message parsed here gets status 2, whatever its receipts say.
        message.setStatus(2);
        String type = message.getType();
        int typeIndex;
        // A null type throws NullPointerException here; the string is first mapped to an index,
        // which the second switch acts on.
        switch (type) {
            case "sticker":
                typeIndex = 6;
                break;
            case "loaded_image":
                typeIndex = 0;
                break;
            case "loaded_video":
                typeIndex = 2;
                break;
            case "audio_sticker":
                typeIndex = 4;
                break;
            case "action":
                typeIndex = 9;
                break;
            case "geo_ar":
                typeIndex = 11;
                break;
            case "system":
                typeIndex = 7;
                break;
            case "ar":
                typeIndex = 12;
                break;
            case "call":
                typeIndex = 10;
                break;
            case "user":
                typeIndex = 8;
                break;
            case "audio":
                typeIndex = 1;
                break;
            case "text_sticker":
                typeIndex = 5;
                break;
            case "video_ar":
                typeIndex = 3;
                break;
            // Any unlisted type keeps index -1 and reaches the default branch with no further
            // work.
            default:
                typeIndex = -1;
                break;
        }
        switch (typeIndex) {
            case 0:
                // The image takes the internal id before being set, matching the video, action and
                // call branches.
                message.getNotSafeImage().setId(message.getInternalId());
                message.setImage(message.getNotSafeImage());
                break;
            case 1:
                message.setAudio(message.getNotSafeAudio());
                break;
            case 2:
            // Loaded videos and video AR messages share this branch; both store the video under
            // the internal id.
            case 3:
                ChatVideo video = message.getNotSafeVideo();
                StringBuilder stringBuilder = new StringBuilder("messageId = ");
                stringBuilder.append(message.getId());
                stringBuilder = new StringBuilder("json = ");
                stringBuilder.append(jsonObject);
                video.setId(message.getInternalId());
                message.setVideo(video);
                break;
            case 4:
                // audio_sticker keeps its audio and, through the fall-through, its sticker too.
                message.setAudio(message.getNotSafeAudio());
                // falls through to set the sticker as well
            case 5:
            case 6:
                message.setSticker(message.getNotSafeSticker());
                break;
            case 7:
                // After setupTo, only the three listed system texts are checked for a missing
                // target user; reporting does not stop parsing.
                message.setupTo();
                if (message.getText() != null && message.getNotSafeTo() == null && (message.getText().equals("system_users_invited") || message.getText().equals("system_user_excluded") || message.getText().equals("system_admin_updated"))) {
                    String str = "userTo is empty after parsing, message Id: ";
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(str);
                    stringBuilder.append(message.getId());
                    // Two non-fatal reports go out, one with the message id and one with the full
                    // JSON; nothing is thrown here.
                    CysavikApp.reportNonFatal(new JsonParseException(stringBuilder.toString()));
                    str = "userTo is empty after parsing, original json: ";
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(str);
                    stringBuilder.append(json.toString());
                    CysavikApp.reportNonFatal(new JsonParseException(stringBuilder.toString()));
                }
                break;
            case 8:
                // The target user comes from setupTo, is replaced by an embedded user object when
                // present, and falls back to user_object_id only if still unset.
                message.setupTo();
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("has user ");
                stringBuilder2.append(jsonObject.has("user"));
                // The embedded user is parsed with this class's Gson, so UserDeserializer runs,
                // and it is written to the user table with insertOrReplace.
                if (jsonObject.has("user")) {
                    User from = this.gson.fromJson(jsonObject.getAsJsonObject("user"), User.class);
                    message.setTo(from);
                    CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(from);
                }
                if (message.getNotSafeTo() == null) {
                    StringBuilder stringBuilder3 = new StringBuilder();
                    stringBuilder3.append("has user_object_id ");
                    stringBuilder3.append(jsonObject.has("user_object_id"));
                    if (jsonObject.has("user_object_id")) {
                        message.setTo(message.obtainUserToFromDbOrNetwork(jsonObject.get("user_object_id").getAsLong()));
                        break;
                    }
                }
                break;
            case 9:
                // Actions and calls take the internal id as their own id before being set on the
                // message.
                Action action = message.getNotSafeAction();
                action.set_id(message.getInternalId());
                message.setAction(action);
                break;
            case 10:
                ChatCall chatCall = message.getNotSafeCall();
                chatCall.setId(message.getInternalId());
                message.setCall(chatCall);
                stringBuilder = new StringBuilder();
                stringBuilder.append("messageDesirealizer chatCall = ");
                stringBuilder.append(chatCall);
                break;
            case 11:
                // geo_ar messages carry both a location and an AR object, so the location is
                // stored under the internal id first.
                GeoPoint location = message.getNotSafeLocation();
                location.setId(message.getInternalId());
                message.setLocation(location);
                // falls through to set the AR object as well
            case 12:
                // The AR object takes the internal id, and every media and model attachment is
                // pointed at it through ar_obj_id before the object is set on the message.
                ChatARObject arObject = message.getNotSafeArObj();
                arObject.setId(message.getInternalId());
                List media = arObject.getNonSafeMedia();
                if (media != null) {
                    Iterator it = media.iterator();
                    while (it.hasNext()) {
                        ARMediaAttach next = (ARMediaAttach) it.next();
                        next.setAr_obj_id(arObject.getId());
                        // Media whose type equals the image content type keep their image; every
                        // other type is handled as video, so it must carry a video or getId
                        // throws.
                        if (next.getType().equals(ArContent.Type.IMAGE.toString())) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("messageDesirealizer arMediaAttach.getNonSafeImage() = ");
                            stringBuilder.append(next.getNonSafeImage().getId());
                            next.setImage(next.getNonSafeImage());
                        } else {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("messageDesirealizer arMediaAttach.getNonSafeVideo() = ");
                            stringBuilder.append(next.getNonSafeVideo().getId());
                            next.setVideo(next.getNonSafeVideo());
                        }
                    }
                }
                List modelAttaches = arObject.getNonSafeModels();
                if (modelAttaches != null) {
                    Iterator modelIterator = modelAttaches.iterator();
                    while (modelIterator.hasNext()) {
                        ARModelAttach arModelAttach = (ARModelAttach) modelIterator.next();
                        arModelAttach.setAr_obj_id(arObject.getId());
                        // Each model attachment promotes its raw model into the persisted
                        // relation.
                        arModelAttach.setAr_model(arModelAttach.getNotSafeARModel());
                    }
                }
                // ar_object must be present in the JSON or this throws; a title must carry both
                // text and color.
                if (jsonObject.getAsJsonObject("ar_object").has("title")) {
                    JsonObject titleObject = jsonObject.getAsJsonObject("ar_object").getAsJsonObject("title");
                    arObject.setTitle_text(titleObject.get("text").getAsString());
                    arObject.setTitle_color(titleObject.get("color").getAsString());
                }
                message.setAr_object(arObject);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Type tokens for the receipt maps, each a HashMap from user id string to seconds.
     */
    static final class DeliveredIdsType extends TypeToken<HashMap<String, Integer>> {
        DeliveredIdsType() {
        }
    }

    static final class ReadIdsType extends TypeToken<HashMap<String, Integer>> {
        ReadIdsType() {
        }
    }

    static final class PlayedIdsType extends TypeToken<HashMap<String, Integer>> {
        PlayedIdsType() {
        }
    }
}
