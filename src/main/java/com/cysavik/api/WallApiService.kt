/*
 * Declares the wall endpoints of the REST API as Retrofit methods for posts, their comments and
 * their likes; each request carries the caller's Authorization header value as given. Methods
 * returning Single are adapted by RxJava2 and their JSON bodies decoded by Gson. The
 * Call<ResponseBody> methods, which are the deletes and like changes, leave the raw response to
 * the caller. Factory.create returns an instance with the custom adapters and the Rx adapter wired
 * in.
 */
package com.cysavik.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.cysavik.api.adapter.ARModelAdapter
import com.cysavik.api.adapter.CommentAdapter
import com.cysavik.api.adapter.UserDeserializer
import com.cysavik.api.adapter.WallPostDeserializer
import com.cysavik.database2.ARModel
import com.cysavik.database2.Comment
import com.cysavik.database2.User
import com.cysavik.database2.WallPost
import com.cysavik.profile.data.ProfileComments
import com.cysavik.profile.data.ProfileLikes
import com.cysavik.profile.data.WallPostsResponse
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface WallApiService {

    /**
     * The JsonObject is serialized as-is, so the caller builds the request fields; the reply is
     * decoded by the WallPostDeserializer registered in create.
     */
    @POST("api/2.0/users/self/wall/")
    @Headers("Content-Type: application/json")
    fun postToSelfWall(@Header("Authorization") auth: String, @Body postBody: JsonObject): Single<WallPost>

    @GET("api/2.0/wall/{item_id}/")
    @Headers("Content-Type: application/json")
    fun getWallPost(@Header("Authorization") auth: String, @Path("item_id") id: Long): Single<WallPost>

    @GET("api/2.0/wall/{item_id}/comments/")
    @Headers("Content-Type: application/json")
    fun getComments(@Header("Authorization") auth: String, @Path("item_id") id: Long): Single<ProfileComments>

    @POST("api/2.0/wall/{item_id}/comments/")
    @Headers("Content-Type: application/json")
    fun postComment(@Header("Authorization") auth: String, @Path("item_id") id: Long, @Body postBody: JsonObject): Single<Comment>

    /**
     * The parameter offerId fills the {item_id} segment; nothing is sent until the returned Call
     * is executed or enqueued.
     */
    @DELETE("api/2.0/wall/{item_id}/comments/{comment_id}/")
    @Headers("Content-Type: application/json")
    fun deleteComment(@Header("Authorization") auth: String, @Path("item_id") offerId: Long, @Path("comment_id") commentId: Long): Call<ResponseBody>

    @GET("api/2.0/wall/{item_id}/likes/")
    @Headers("Content-Type: application/json")
    fun getLikes(@Header("Authorization") auth: String, @Path("item_id") id: Long): Single<ProfileLikes>

    /**
     * Liking and unliking share one URL and differ only by HTTP method; neither carries a body.
     */
    @POST("api/2.0/wall/{item_id}/likes/")
    @Headers("Content-Type: application/json")
    fun postLike(@Header("Authorization") auth: String, @Path("item_id") id: Long): Call<ResponseBody>

    @DELETE("api/2.0/wall/{item_id}/likes/")
    @Headers("Content-Type: application/json")
    fun deleteLike(@Header("Authorization") auth: String, @Path("item_id") id: Long): Call<ResponseBody>

    @GET("api/2.0/users/self/wall/")
    @Headers("Content-Type: application/json")
    fun getSelfWall(@Header("Authorization") auth: String): Single<WallPostsResponse>

    /**
     * Same response type as getSelfWall, but for the user whose numeric id fills {id}.
     */
    @GET("api/2.0/users/{id}/wall/")
    @Headers("Content-Type: application/json")
    fun getUserWall(@Header("Authorization") auth: String, @Path("id") id: Long): Single<WallPostsResponse>

    @DELETE("api/2.0/wall/{item_id}/")
    @Headers("Content-Type: application/json")
    fun deleteWallPost(@Header("Authorization") auth: String, @Path("item_id") id: Long): Call<ResponseBody>


    /**
     * Named Factory, so Java code reaches it as WallApiService.Factory.create.
     */
    companion object Factory {

        // Each call builds a new Gson and Retrofit; baseUrl must end with a slash, since Retrofit
        // rejects one that doesn't and resolves the relative api/2.0 paths against it.
        fun create(httpClient: OkHttpClient, baseUrl: String): WallApiService {
            // These adapters replace Gson's reflective mapping for the four types wherever they
            // appear in a body.
            val gson = GsonBuilder()
                    .registerTypeAdapter(WallPost::class.java, WallPostDeserializer())
                    .registerTypeAdapter(User::class.java, UserDeserializer())
                    .registerTypeAdapter(ARModel::class.java, ARModelAdapter())
                    .registerTypeAdapter(Comment::class.java, CommentAdapter())
                    .create()

            // Without the RxJava2 adapter, calling any Single-returning method would fail because
            // Retrofit could not adapt the call.
            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient)
                    .build()

            return retrofit.create(WallApiService::class.java)
        }
    }
}
