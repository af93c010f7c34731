package com.cysavik.api;

import com.google.gson.JsonObject;
import com.cysavik.api.response.MessagePage;
import com.cysavik.api.response.PagedResponse;
import com.cysavik.api.response.UsersResponse;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.api.response.users.UserPage;
import com.cysavik.database1.AnimationGroup;
import com.cysavik.database1.SocketInfo;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database1.StickerPack;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.ARModel;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerTag;
import com.cysavik.database2.TutorData;
import com.cysavik.database2.User;
import com.cysavik.model.chat.GlobalSearchResult;
import com.cysavik.model.response.PinListResponse;
import com.cysavik.profile.data.ProfileLikes;
import com.cysavik.util.AppSettings;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The main REST interface, created by ApiService.initApi(). Paths have no leading slash, so they
 * resolve relative to the base URL's path, as in WallApiService. Authorised calls take the
 * Authorization header explicitly.
 */
public interface IApi {

    // ---- auth (no Authorization header) ----

    @FormUrlEncoded
    @POST("api/2.0/auth/phone/")
    Call<Void> authStepOne(@Field("phone") String phone, @Field("advertising_id") String advertisingId);

    @FormUrlEncoded
    @POST("api/2.0/auth/phone/confirm/")
    Call<AuthSession> authStepTwo(@Field("phone") String phone, @Field("code") String code);

    @FormUrlEncoded
    @POST("api/2.0/auth/phone/call/")
    Call<Void> authPhoneCall(@Field("phone") String phone, @Field("advertising_id") String advertisingId);

    @FormUrlEncoded
    @POST("api/2.0/auth/email/")
    Call<AuthSession> emailAuth(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("api/2.0/auth/email/restore/")
    Call<Void> restoreEmail(@Field("email") String email, @Field("country") String country, @Field("language") String language);

    @FormUrlEncoded
    @POST("api/2.0/auth/email/restore/confirm/")
    Call<Void> restorePassword(@Field("code") String code, @Field("password") String password);

    @POST("api/2.0/auth/social/{social_net}/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> socialAuth(@Header("Authorization") String auth, @Path("social_net") String socialNet, @Body JsonObject body);

    @POST("api/2.0/users/self/phone/")
    @Headers("Content-Type: application/json")
    Call<Void> addPhone(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/users/self/phone/confirm/")
    @Headers("Content-Type: application/json")
    Call<Void> confirmPhone(@Header("Authorization") String auth, @Body JsonObject body);

    // ---- devices and push ----

    @FormUrlEncoded
    @POST("api/2.0/devices/{type}/")
    Call<Void> registerGcmDevice(@Header("Authorization") String auth, @Path("type") String type, @Field("name") String name,
                                 @Field("device_id") long deviceId, @Field("registration_id") String registrationId);

    @POST("api/2.0/devices/gcm/check/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> checkGCMToken(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/devices/tencent/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> registerTencentPushToken(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/devices/info/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postDeviceInfo(@Header("Authorization") String auth, @Body JsonObject body);

    // ---- users ----

    @GET("api/2.0/users/self/")
    @Headers("Content-Type: application/json")
    Call<User> getUserSelf(@Header("Authorization") String auth);

    @GET("api/2.0/users/{user_id}/")
    @Headers("Content-Type: application/json")
    Call<User> getUserInfo(@Header("Authorization") String auth, @Path("user_id") long userId);

    @GET("api/2.0/users/{user_id}/follows/")
    @Headers("Content-Type: application/json")
    Call<PagedResponse<User>> getUserFollows(@Header("Authorization") String auth, @Path("user_id") long userId, @Query("limit") int limit);

    @GET
    @Headers("Content-Type: application/json")
    Call<PagedResponse<User>> getNextUserFollows(@Url String nextUrl, @Header("Authorization") String auth);

    @GET("api/2.0/users/updates/")
    @Headers("Content-Type: application/json")
    Call<UsersResponse> getUpdatedUsers(@Header("Authorization") String auth, @Query("since") double since);

    @POST("api/2.0/users/{user_id}/follow/")
    @Headers("Content-Type: application/json")
    Call<Void> createFollow(@Header("Authorization") String auth, @Path("user_id") long userId, @Body String empty);

    @POST("api/2.0/users/phonebook/")
    @Headers("Content-Type: application/json")
    Call<List<User>> sendUserPhonebook(@Header("Authorization") String auth, @Body JsonObject body);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeUserLocaleAndUtcOffset(@Header("Authorization") String auth, @Field("language") String language, @Field("utc_offset") int utcOffset);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeFullName(@Header("Authorization") String auth, @Field("full_name") String fullName);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> addAvatar(@Header("Authorization") String auth, @Field("avatar") String url);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeAbout(@Header("Authorization") String auth, @Field("about") String about);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeSuggestion(@Header("Authorization") String auth, @Field("suggestion") boolean suggestion);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeVisitsNotify(@Header("Authorization") String auth, @Field("visits_notify") boolean notify);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeGlobalSearch(@Header("Authorization") String auth, @Field("global_search") boolean on);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeGender(@Header("Authorization") String auth, @Field("gender") String gender);

    @FormUrlEncoded
    @PATCH("api/2.0/users/self/")
    Call<User> changeBirthday(@Header("Authorization") String auth, @Field("birthday") float birthday);

    @POST("api/2.0/users/self/privacy/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> updatePrivacy(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/users/search/")
    @Headers("Content-Type: application/json")
    Call<GlobalSearchResult> globalSearch(@Header("Authorization") String auth, @Body JsonObject body);

    /**
     * The filter may be null (no exclusions), so it goes as a query value rather than a body.
     */
    @GET("api/2.0/users/suggested/")
    @Headers("Content-Type: application/json")
    Call<PagedResponse<SuggestUser>> getSuggestUsers(@Header("Authorization") String auth, @Query("filter") JsonObject filter);

    @GET("api/2.0/users/self/blacklist/")
    @Headers("Content-Type: application/json")
    Call<UserPage> getBlacklist(@Header("Authorization") String auth, @Query("limit") int limit);

    @GET
    @Headers("Content-Type: application/json")
    Call<UserPage> getNextBlacklist(@Url String nextUrl, @Header("Authorization") String auth);

    @POST("api/2.0/users/{user_id}/blacklist/")
    @Headers("Content-Type: application/json")
    Call<Void> addToBlacklist(@Header("Authorization") String auth, @Path("user_id") long userId, @Body String empty);

    @DELETE("api/2.0/users/{user_id}/blacklist/")
    @Headers("Content-Type: application/json")
    Call<Void> removeFromBlacklist(@Header("Authorization") String auth, @Path("user_id") long userId);

    @POST("api/2.0/users/{user_id}/call/")
    @Headers("Content-Type: application/json")
    Call<Void> outgoingCall(@Header("Authorization") String auth, @Path("user_id") long userId, @Body JsonObject body);

    @GET("api/2.0/settings/")
    @Headers("Content-Type: application/json")
    Call<AppSettings> getSettings(@Header("Authorization") String auth);

    @POST("api/2.0/feedback/")
    @Headers("Content-Type: application/json")
    Call<Void> postFeedback(@Header("Authorization") String auth, @Body JsonObject body);

    // ---- uploads ----

    @Multipart
    @POST("api/2.0/storage/images/")
    Call<JsonObject> uploadImageToStorage(@Header("Authorization") String auth, @Part MultipartBody.Part image, @Part MultipartBody.Part preview);

    @Multipart
    @POST("api/2.0/storage/videos/")
    Call<JsonObject> uploadVideoToStorage(@Header("Authorization") String auth, @Part MultipartBody.Part file, @Part("duration") float duration);

    @Multipart
    @POST("api/2.0/storage/videos/")
    Call<JsonObject> uploadVideoToStorage(@Header("Authorization") String auth, @Part MultipartBody.Part file, @Part("duration") float duration,
                                          @Part MultipartBody.Part preview);

    @Multipart
    @POST("api/2.0/storage/audios/")
    Call<JsonObject> uploadAudioToStorage(@Header("Authorization") String auth, @Part MultipartBody.Part file, @Part("duration") float duration);

    // ---- chats ----

    @GET("api/2.0/chats/")
    @Headers("Content-Type: application/json")
    Call<PagedResponse<Chat>> getMyChats(@Header("Authorization") String auth, @Query("page") int page, @Query("page_size") int pageSize);

    @GET("api/2.0/chats/{chat_id}/")
    @Headers("Content-Type: application/json")
    Call<Chat> getChatById(@Header("Authorization") String auth, @Path("chat_id") long chatId);

    @GET("api/2.0/chats/bot/")
    @Headers("Content-Type: application/json")
    Call<Chat> getBotChat(@Header("Authorization") String auth);

    @Multipart
    @POST("api/2.0/chats/")
    Call<Chat> createChatItem(@Header("Authorization") String auth, @PartMap Map<String, RequestBody> fields, @Part MultipartBody.Part avatar);

    @POST("api/2.0/users/{user_id}/chat/")
    @Headers("Content-Type: application/json")
    Call<Chat> createTwosomeChatItem(@Header("Authorization") String auth, @Path("user_id") long userId);

    @POST("api/2.0/users/{user_id}/chat/suggested/")
    @Headers("Content-Type: application/json")
    Call<Chat> createSuggestionChat(@Header("Authorization") String auth, @Path("user_id") Long userId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/accept/")
    @Headers("Content-Type: application/json")
    Call<Void> acceptSuggestChat(@Header("Authorization") String auth, @Path("chat_id") Long chatId);

    @Multipart
    @PATCH("api/2.0/chats/{chat_id}/")
    Call<JsonObject> updateChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Part MultipartBody.Part name,
                                @Part MultipartBody.Part avatar);

    @POST("api/2.0/chats/{chat_id}/users/")
    @Headers("Content-Type: application/json")
    Call<Void> addUsersToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject users);

    @POST("api/2.0/chats/{chat_id}/exclude/")
    @Headers("Content-Type: application/json")
    Call<Chat> postChatExclude(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/admin/")
    @Headers("Content-Type: application/json")
    Call<Chat> postNewAdmin(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/leave/")
    @Headers("Content-Type: application/json")
    Call<Void> leaveChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body String empty);

    @POST("api/2.0/chats/{chat_id}/remove/")
    @Headers("Content-Type: application/json")
    Call<Void> removeChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body String empty);

    @POST("api/2.0/chats/{chat_id}/clear/")
    @Headers("Content-Type: application/json")
    Call<Void> clearHistory(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body String empty);

    @GET("api/2.0/chats/{chat_id}/socket/")
    @Headers("Content-Type: application/json")
    Call<SocketInfo> getDomainName(@Header("Authorization") String auth, @Path("chat_id") long chatId);

    /** The sticker's predicted answers take the sticker the user answered it with (body: sticker_id). */
    @POST("api/2.0/stickers/{sticker_id}/prediction/")
    @Headers("Content-Type: application/json")
    Call<Sticker> changePrediction(@Header("Authorization") String auth, @Path("sticker_id") long stickerId, @Body JsonObject body);

    // ---- messages ----

    @GET("api/2.0/chats/{chat_id}/messages/")
    @Headers("Content-Type: application/json")
    Call<List<Message>> getMessages(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Query("limit") int limit);

    @GET("api/2.0/chats/{chat_id}/messages/")
    @Headers("Content-Type: application/json")
    Call<List<Message>> getMessagesCreatedLt(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Query("limit") int limit,
                                             @Query("created_lt") Double createdLt);

    /**
     * One message of a chat, as a page ({count, next, results}).
     */
    @GET("api/2.0/chats/{chat_id}/messages/{message_id}/")
    @Headers("Content-Type: application/json")
    Call<PagedResponse<Message>> getMessage(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Path("message_id") String messageId);

    /**
     * One message by id, as a list.
     */
    @GET("api/2.0/messages/{message_id}/")
    @Headers("Content-Type: application/json")
    Call<List<Message>> getMessage(@Header("Authorization") String auth, @Path("message_id") String messageId);

    @GET("api/2.0/messages/")
    @Headers("Content-Type: application/json")
    Call<MessagePage> getAllMessages(@Header("Authorization") String auth, @Query("updated_gt") double updateTime);

    @POST("api/2.0/chats/{chat_id}/messages/text/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postTextToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/image/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postLoadedImageToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/video/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postLoadedVideoToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/video_ar/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postVideoArToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/audio/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postAudioToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/sticker/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postStickerToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/text_sticker/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postTextStickerToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/audio_sticker/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postAudioStickerToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/user/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postUserToChat(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/ar/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postArMessage(@Header("Authorization") String auth, @Path("chat_id") Long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/geo_ar/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> postGeoArMessage(@Header("Authorization") String auth, @Path("chat_id") Long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/call/")
    @Headers("Content-Type: application/json")
    Call<Message> postCall(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/chats/{chat_id}/messages/forward/")
    @Headers("Content-Type: application/json")
    Call<List<Message>> forwardMsg(@Header("Authorization") String auth, @Path("chat_id") long chatId, @Body JsonObject body);

    @POST("api/2.0/messages/remove/")
    @Headers("Content-Type: application/json")
    Call<Void> removeMessages(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/messages/read/")
    @Headers("Content-Type: application/json")
    Call<Void> markMessagesAsRead(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/messages/played/")
    @Headers("Content-Type: application/json")
    Call<Void> markMessagesAsPlayed(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("api/2.0/messages/delivered/")
    @Headers("Content-Type: application/json")
    Call<Void> markMessagesAsDelivered(@Header("Authorization") String auth, @Body JsonObject body);

    // ---- stickers ----

    @GET("api/2.0/stickers/groups/")
    @Headers("Content-Type: application/json")
    Call<List<StickerPack>> getStickerGroups(@Header("Authorization") String auth);

    @GET("api/2.0/stickers/groups/{group_id}/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> getStickersByGroupId(@Header("Authorization") String auth, @Path("group_id") long groupId);

    @POST("api/2.0/stickers/groups/{group_id}/activate/")
    @Headers("Content-Type: application/json")
    Call<Void> activateStickerPack(@Header("Authorization") String auth, @Path("group_id") long groupId);

    @POST("api/2.0/stickers/groups/{group_id}/deactivate/")
    @Headers("Content-Type: application/json")
    Call<Void> deactivateStickerPack(@Header("Authorization") String auth, @Path("group_id") long groupId);

    @GET("api/2.0/stickers/{sticker_id}/")
    @Headers("Content-Type: application/json")
    Call<Sticker> getSticker(@Header("Authorization") String auth, @Path("sticker_id") long stickerId);

    @GET("api/2.0/stickers/categories/")
    @Headers("Content-Type: application/json")
    Call<List<StickerCategory>> getStickerCategories(@Header("Authorization") String auth);

    @GET("api/2.0/stickers/tags/")
    @Headers("Content-Type: application/json")
    Call<List<StickerTag>> getStickerTags(@Header("Authorization") String auth, @Query("since") double since);

    /** A text the sticker search found nothing for ({"text": ...}); type names the search ("tag"). */
    @POST("api/2.0/stickers/search/{type}/")
    @Headers("Content-Type: application/json")
    Call<Void> postTagSearch(@Header("Authorization") String auth, @Path("type") String type, @Body JsonObject body);

    // ---- wall ----

    /** The users who liked a wall post: the same call as WallApiService.getLikes, answered in place. */
    @GET("api/2.0/wall/{item_id}/likes/")
    @Headers("Content-Type: application/json")
    Call<ProfileLikes> getPostLikes(@Header("Authorization") String auth, @Path("item_id") long postId);

    // ---- other ----

    @GET("api/2.0/tutor/")
    @Headers("Content-Type: application/json")
    Call<List<TutorData>> getTutorMessages(@Header("Authorization") String auth);

    @GET("api/2.0/stories/")
    @Headers("Content-Type: application/json")
    Call<StoriesResponse> getStories(@Header("Authorization") String auth, @Query("since") double since);

    /**
     * Pins inside the box between two corners, each given as "lat,lng".
     */
    @GET("api/2.0/pins/")
    @Headers("Content-Type: application/json")
    Call<PinListResponse> getPins(@Header("Authorization") String auth, @Query("from") String from, @Query("to") String to);

    @GET("api/2.0/pins/near/")
    @Headers("Content-Type: application/json")
    Call<PinListResponse> getPinsNear(@Header("Authorization") String auth, @Query("lat") double lat, @Query("lng") double lng);

    @POST("api/2.0/pins/{pin_id}/played/")
    @Headers("Content-Type: application/json")
    Call<JsonObject> markPinPlayed(@Header("Authorization") String auth, @Path("pin_id") long pinId);

    @GET("api/2.0/ar/models/")
    @Headers("Content-Type: application/json")
    Call<List<ARModel>> loadArModels(@Header("Authorization") String auth);

    @GET("api/2.0/animations/groups/{group_id}/")
    @Headers("Content-Type: application/json")
    Call<AnimationGroup> getAnimGroupDetail(@Header("Authorization") String auth, @Path("group_id") long groupId);

    // ---- absolute URLs ----

    @POST
    @Headers("Content-Type: application/json")
    Call<Void> logToKibana(@Url String url, @Body JsonObject body);

    @Multipart
    @POST
    Call<JsonObject> postVideoToVk(@Url String uploadUrl, @Part MultipartBody.Part videoFile);
}
