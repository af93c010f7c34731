/*
 * A process-wide singleton that wraps one Retrofit client and turns each server endpoint into a
 * Java method. initApi builds a Gson with the app's custom deserializers, gives it to the Retrofit
 * converter factory and to the ChatAdapter, and creates the IApi proxy that every call goes
 * through. A typical blocking method checks connectivity, adds the "Token ..." header, runs the
 * call synchronously, and returns the parsed body. Failures are mapped one way: error statuses go
 * through toApiException, I/O errors through handleIoException, and SecurityException becomes
 * NetworkFailException. Many calls are also wrapped in RxJava Single, Completable or Maybe, and
 * the static subscribe helpers run those on the app's common pool and deliver results on the main
 * thread. Some calls also write their results into the local caches.
 */
package com.cysavik.api;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.cysavik.api.adapter.ARModelAdapter;
import com.cysavik.api.adapter.AuthSessionAdapter;
import com.cysavik.api.adapter.ChatAdapter;
import com.cysavik.api.adapter.ChatResponseDeserializer;
import com.cysavik.api.adapter.ChinaPinModelDeserializer;
import com.cysavik.api.adapter.MessageDeserializer;
import com.cysavik.api.adapter.StickerDeserializer;
import com.cysavik.api.adapter.StickerPackDeserializer;
import com.cysavik.api.adapter.StoryDeserializer;
import com.cysavik.api.adapter.UserResponseDeserializer;
import com.cysavik.api.adapter.UserDeserializer;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.AuthFailedException;
import com.cysavik.api.exception.BadRequestFullNameException;
import com.cysavik.api.exception.BlacklistException;
import com.cysavik.api.exception.LoadEffectsException;
import com.cysavik.api.exception.MaintenanceWorkException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.api.exception.NoImageException;
import com.cysavik.api.exception.NoNetworkException;
import com.cysavik.api.exception.NotFollowedException;
import com.cysavik.api.exception.NotFoundException;
import com.cysavik.api.exception.ParseResponseException;
import com.cysavik.api.exception.RetrofitException;
import com.cysavik.api.exception.TooManyRequestsException;
import com.cysavik.api.exception.TooShortFullNameException;
import com.cysavik.api.exception.UpgradeRequiredException;
import com.cysavik.api.exception.WrongCodeException;
import com.cysavik.api.response.MessagePage;
import com.cysavik.api.response.PagedResponse;
import com.cysavik.api.response.UsersResponse;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.api.response.users.UserPage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database1.AnimationGroup;
import com.cysavik.database1.SocketInfo;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database1.StickerPack;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.ARModel;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.PinModelBase;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerTag;
import com.cysavik.database2.StoryModel;
import com.cysavik.database2.TutorData;
import com.cysavik.database2.User;
import com.cysavik.di.NetworkModule;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.enums.MessageStatus;
import com.cysavik.exception.InternalServerErrorException;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.GlobalSearchResult;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.profile.data.ProfileLikes;
import com.cysavik.profile.presentation.ui.ProfilePrivacySettingsFragment;
import com.cysavik.util.AppSettings;
import com.cysavik.util.AppUtils;
import com.cysavik.util.TimeFormatter;
import com.vk.sdk.api.VKParameters;
import com.dalromex.consts.Consts;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.observers.CallbackCompletableObserver;
import io.reactivex.internal.operators.completable.CompletableObserveOn;
import io.reactivex.internal.operators.completable.CompletableSubscribeOn;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiService {
    /**
     * Log tag; getUserFollowing uses it to label its timing marks.
     */
    private static final String TAG = String.format("QUILLO/%s", ApiService.class.getSimpleName());

    /**
     * Retrofit proxy for IApi, set by initApi. Every request in this class is issued through it,
     * and calling initApi again replaces it.
     */
    public IApi     api;
    /**
     * The Gson instance with all custom type adapters registered. It is shared with the
     * ChatAdapter and used directly by getStickers to parse a nested array.
     */
    public Gson     gson;

    /**
     * Kept so toApiException can ask the same factory for an ErrorResponse converter, so error
     * bodies are parsed with the same Gson as normal bodies.
     */
    private GsonConverterFactory gsonConverterFactory;
    /**
     * Kept only because responseBodyConverter needs the Retrofit instance when toApiException
     * parses an error body.
     */
    private Retrofit retrofit;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call. The JVM's class
     * initialisation makes that creation happen exactly once, even across threads, without
     * explicit locking.
     */
    private static final class SingletonHolder {
        private static final ApiService INSTANCE = new ApiService();
    }

    /**
     * Returns the shared instance. Its constructor has already run initApi, so api and gson are
     * ready to use.
     */
    public static ApiService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so the holder is the only creator. initApi runs here so the first getInstance call
     * returns a usable client.
     */
    private ApiService() {
        initApi();
    }
    /**
     * Runs the Single on a Scheduler built over CysavikApp's commonPool and delivers onSuccess or
     * onError on the Android main thread. The returned Disposable cancels delivery. A new
     * Scheduler wrapper is created on each call, but all of them share the same pool.
     */
    public static <T> Disposable subscribeOnIo(Single<T> single, Consumer<? super T> onSuccess, Consumer<Throwable> onError) {
        return single
                .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError);
    }


    /**
     * Gives a Completable the same threading as subscribeOnIo, but assembles the chain by hand. It
     * is equivalent to completable.subscribeOn(pool).observeOn(main).subscribe(onComplete,
     * onError). The null checks throw NullPointerException with the given messages before anything
     * is subscribed.
     */
    public static <T> Disposable subscribeCompletable(Completable completable, Action onComplete, Consumer<Throwable> onError) {
        Scheduler ioScheduler = Schedulers.from(CysavikApp.getInstance().commonPool);
        ObjectHelper.requireNonNull(ioScheduler, "scheduler is null");
        // onAssembly passes the new operator through any RxJava assembly hooks, just as the public
        // subscribeOn operator would.
        Completable subscribed = RxJavaPlugins.onAssembly(new CompletableSubscribeOn(completable, ioScheduler));
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        ObjectHelper.requireNonNull(mainScheduler, "scheduler is null");
        // Observing on the main thread happens after the subscribeOn wrapper, so the work runs on
        // the pool and only the terminal callback hops to the main thread.
        Completable observed = RxJavaPlugins.onAssembly(new CompletableObserveOn(subscribed, mainScheduler));
        ObjectHelper.requireNonNull(onError, "onError is null");
        ObjectHelper.requireNonNull(onComplete, "onComplete is null");
        // Takes onError first and onComplete second. The observer is also the Disposable returned
        // to the caller.
        CallbackCompletableObserver observer = new CallbackCompletableObserver(onError, onComplete);
        observed.subscribe(observer);
        return observer;
    }
    /**
     * Subscribes the given subscriber with pool and main-thread scheduling, then returns that same
     * subscriber. DisposableSubscriber implements Disposable, so the cast always succeeds.
     */
    public static <T> Disposable subscribeFlowable(Flowable<T> flowable, io.reactivex.subscribers.DisposableSubscriber<T> subscriber) {
        flowable
                .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        return (Disposable) subscriber;
    }

    /**
     * The order here matters. Gson is built first, then handed to the ChatAdapter, then wrapped in
     * the converter factory, and only then does Retrofit get built from that factory. That way
     * every response body, including error bodies, is parsed with these type adapters.
     */
    public final void initApi() {
        ChatAdapter chatAdapter = new ChatAdapter();
        // Each registerTypeAdapter binds one exact class. Subclasses and other types keep Gson's
        // reflective default unless an adapter is registered for them too.
        gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer())
                .registerTypeAdapter(AuthSession.class, new AuthSessionAdapter())
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .registerTypeAdapter(Chat.class, chatAdapter)
                .registerTypeAdapter(StickerPack.class, new StickerPackDeserializer())
                .registerTypeAdapter(MessagePage.class, new ChatResponseDeserializer())
                .registerTypeAdapter(Sticker.class, new StickerDeserializer())
                .registerTypeAdapter(PinModelBase.class, new ChinaPinModelDeserializer())
                .registerTypeAdapter(UsersResponse.class, new UserResponseDeserializer())
                .registerTypeAdapter(ARModel.class, new ARModelAdapter())
                .registerTypeAdapter(StoryModel.class, new StoryDeserializer())
                .create();

        // Gives the finished Gson back to the ChatAdapter instance registered above. This cannot
        // happen earlier: the Gson does not exist until create() returns, and the adapter had to
        // be registered before that.
        chatAdapter.messageGson = gson;

        // The HTTP client and the base URL both come from NetworkModule, so timeouts, interceptors
        // and the host are configured there, not here.
        OkHttpClient httpClient = NetworkModule.buildHttpClient();

        gsonConverterFactory = GsonConverterFactory.create(gson);
        retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(NetworkModule.baseUrl())
                .addConverterFactory(gsonConverterFactory)
                .build();

        // Retrofit generates the IApi implementation from its annotations. Each call here returns
        // a fresh Call that is executed only once.
        api = retrofit.create(IApi.class);
    }

    /**
     * Returns true only for text with a non-whitespace character. For example, null gives false,
     * "" gives false, "  " gives false after trim, and " a " gives true.
     */
    public static boolean isNotBlank(String string) {
        return !TextUtils.isEmpty(string) && !string.trim().equals("");
    }

    /**
     * Built fresh on every request, so a token saved after login is picked up at once. For
     * example, a stored token abc gives "Token abc".
     */
    public static String getAuthHeader() {
        return String.format("Token %s", TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(true));
    }

    /**
     * Reads the Maps key from app resources through the application context, so it works without
     * an Activity.
     */
    public static String getGoogleMapsKey() {
        return CysavikApp.getInstance().getString(R.string.google_maps_key);
    }

    /**
     * Registers the push token for a user. It returns normally on any 2xx status; every other
     * status goes through toApiException. Like the other blocking calls here, it performs network
     * I/O on the calling thread, so it must not run on the Android main thread.
     */
    public final void registerGcmDevice(long userId, String registrationToken) throws ApiException {
        try {
            // Fails fast with NoNetworkException before building a request when the app reports no
            // connection.
            checkNetwork();
            Response<Void> response = api.registerGcmDevice(getAuthHeader(), "gcm", "", userId, registrationToken).execute();
            if (!response.isSuccessful()) {
                // toApiException throws the specific exceptions itself and returns the generic
                // one, so writing throw here covers both outcomes.
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            // A SecurityException raised during the call is reported as the same
            // NetworkFailException used for I/O failures, with the original text kept as its
            // message.
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Asks the server to send a login code to the phone, together with the device's advertising
     * id. This endpoint takes no auth header.
     */
    public final void sendAuthCode(String phone) throws ApiException {
        try {
            checkNetwork();
            String advertisingId = CysavikApp.getInstance().getAdvertisingId();
            Response<Void> response = api.authStepOne(phone, advertisingId).execute();

            if (!response.isSuccessful()) {
                // A 429 is turned into a bare TooManyRequestsException here, before toApiException
                // runs. So the server's detail and wait values, which toApiException's 429 branch
                // would read, are not carried along on this path.
                if (429 == response.code()) {
                    throw new TooManyRequestsException();
                }
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Second login step: exchanges phone plus code for an AuthSession, which AuthSessionAdapter
     * parses.
     */
    public final AuthSession confirmAuthCode(String phone, String code) throws ApiException {
        try {
            checkNetwork();
            Response<AuthSession> response = api.authStepTwo(phone, code).execute();

            if (response.isSuccessful()) {
                return response.body();
            } else if (400 == response.code()) {
                throw new WrongCodeException();
            } else {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Email and password login that returns an AuthSession. All error statuses, including bad
     * credentials, come out of toApiException.
     */
    public final AuthSession loginWithEmail(String email, String password) throws ApiException {
        try {
            checkNetwork();
            Response<AuthSession> response = api.emailAuth(email, password).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Asks the server to start email account recovery, with country and language passed as given.
     * The return type is Void, so a successful call returns null.
     */
    public final Void restoreEmailAccount(String email, String country, String language) throws ApiException {
        try {
            checkNetwork();
            Response<Void> response = api.restoreEmail(email,country,language).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /** Sets a new password with the code of a password-restore link. */
    public final void restorePassword(String code, String password) throws ApiException {
        try {
            checkNetwork();
            // Sent without an auth header; the restore code and the new password are the only
            // inputs.
            Response<Void> response = api.restorePassword(code, password).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Posts {"access_token": accessToken} for the social network named by socialNet and returns
     * the raw JSON reply for the caller to read. The current auth header is sent as well.
     */
    public final JsonObject loginWithSocial(String socialNet, String accessToken) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.add("access_token", new JsonPrimitive(accessToken));
            Response<JsonObject> response = api.socialAuth(getAuthHeader(), socialNet, postMess).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Attaches a phone number to the signed-in account with body {"phone": phone}. It returns null
     * on success, because the body type is Void.
     */
    public final Void addPhone(String phone) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.add("phone", new JsonPrimitive(phone));
            Response<Void> response = api.addPhone(getAuthHeader(), postMess).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Same inputs as sendAuthCode but hits the phone-call variant. A 429 here goes through
     * toApiException, which keeps the server's detail and wait.
     */
    public final void requestPhoneCall(String phone) throws ApiException {
        try {
            checkNetwork();
            String advertisingId = CysavikApp.getInstance().getAdvertisingId();
            Response<Void> response = api.authPhoneCall(phone, advertisingId).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Confirms the phone added by addPhone with {"code": code}.
     */
    public final Void confirmPhone(String code) throws ApiException {
        try {
            checkNetwork();
            JsonObject jsonParams = new JsonObject();
            jsonParams.add("code", new JsonPrimitive(code));
            Response<Void> response = api.confirmPhone(getAuthHeader(), jsonParams).execute();

            // The 400 check comes before isSuccessful, so every 400 becomes WrongCodeException and
            // never reaches toApiException.
            if (400 == response.code()) {
                throw new WrongCodeException();
            } else if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches one user's profile; UserDeserializer builds the User from the body.
     */
    public final User getUser(long userId) throws ApiException {
        try {
            checkNetwork();
            Response<User> response = api.getUserInfo(getAuthHeader(), userId).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Collects the complete following list by walking every page. The first request asks for 100
     * per page, and each next URL the server returns is requested until next is null. If the
     * server returns pages of 100, 250 follows take three requests (100 + 100 + 50). An error on
     * any page throws, and the pages gathered so far are dropped.
     */
    public final ArrayList<User> getUserFollowing(long userId) throws ApiException {
        CysavikApp.getInstance().logTiming(TAG + " getUserFollows");
        try {
            checkNetwork();
            Response<PagedResponse<User>> response = api.getUserFollows(getAuthHeader(), userId, 100).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            PagedResponse<User> model = response.body();
            String nextPage = model.next;

            ArrayList<User> userList = new ArrayList<>();
            userList.addAll(model.results);

            while (nextPage != null) {
                // Follow-up pages are fetched by the URL string the server returned, not by
                // rebuilding query parameters.
                Response<PagedResponse<User>> followsResponse = api.getNextUserFollows(nextPage, getAuthHeader()).execute();

                if (!followsResponse.isSuccessful()) {
                    throw toApiException(followsResponse.errorBody(), followsResponse.code());
                }

                model = followsResponse.body();
                nextPage = model.next;

                userList.addAll(model.results);
            }

            // Second timing mark. Paired with the one at entry, it shows how long the full paging
            // took and how many users came back.
            CysavikApp.getInstance().logTiming(TAG + " getUserFollows after userList.size = " + userList.size());
            return userList;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches users changed since updateTime. A 2xx body whose users list is null is treated as an
     * error, so callers never receive a response without a list.
     */
    public final UsersResponse getUpdatedUsers(double updateTime) throws ApiException {
        try {
            checkNetwork();
            Response<UsersResponse> response = api.getUpdatedUsers(getAuthHeader(), updateTime).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            UsersResponse usersResponse = response.body();
            if (usersResponse.users != null) {
                return usersResponse;
            } else {
                // Wraps a NullPointerException in ApiException so this case flows through callers'
                // ApiException handling.
                throw new ApiException(new NullPointerException());
            }

        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Follows the given user. The body is Void, so null is returned on success.
     */
    public final Void createFollow(long userId) throws ApiException {
        try {
            checkNetwork();
            Response<Void> response = api.createFollow(getAuthHeader(), userId, "").execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Sends the contact numbers as {"phones": [...]} in list order and returns the users the
     * server matched. An empty list sends an empty array; no client-side filtering or
     * deduplication is done.
     */
    public final List<User> matchPhonebook(ArrayList<String> contactsList) throws ApiException {
        try {
            checkNetwork();
            JsonObject postParam = new JsonObject();

            JsonArray jsonPhones = new JsonArray();
            for (String phone : contactsList) {
                jsonPhones.add(new JsonPrimitive(phone));
            }
            new StringBuilder().append("phones json:").append(jsonPhones.toString());
            postParam.add("phones", jsonPhones);

            Response<List<User>> response = api.sendUserPhonebook(getAuthHeader(), postParam).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }


    public final JsonObject uploadImage(String pathFile, String preview) throws ApiException {
        try {
            checkNetwork();

            MultipartBody.Part body = createFilePart("image", pathFile);
            MultipartBody.Part previewPart = null;
            if (preview != null) {
                File previewFile = new File(preview);
                if (previewFile.exists()) {
                    previewPart = createFilePart("preview", preview);
                }
            }

            Response<JsonObject> response = api.uploadImageToStorage(getAuthHeader(), body, previewPart)
                          .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            JsonObject jsonObject = response.body();
            return jsonObject;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Same as uploadImage with no preview part.
     */
    public final JsonObject uploadImageFile(String pathFile) throws ApiException {
        return this.uploadImage(pathFile, null);
    }

    /**
     * Video upload with duration and a required preview. Unlike uploadImage, the preview file is
     * not checked for existence before the part is built.
     */
    public final JsonObject uploadVideoWithPreview(String pathFile, float duration, String preview) throws ApiException {
        try {
            checkNetwork();

            MultipartBody.Part body = createFilePart("file", pathFile);
            MultipartBody.Part previewPart = createFilePart("preview", preview);
            Response<JsonObject> response = api.uploadVideoToStorage(getAuthHeader(), body, duration, previewPart)
                                            .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject jsonObject = response.body();
            return jsonObject;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Uses the uploadVideoToStorage overload that has no preview parameter; the duration is still
     * sent.
     */
    public final JsonObject uploadVideo(String pathFile, float duration) throws ApiException {
        try {
            checkNetwork();

            MultipartBody.Part body = createFilePart("file", pathFile);
            Response<JsonObject> response = api.uploadVideoToStorage(getAuthHeader(), body, duration)
                                            .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject jsonObject = response.body();
            return jsonObject;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Wraps a file as a multipart part named tag, with the wildcard media type and the file's last
     * path segment as the filename. For example, tag "file" with "/x/y/clip.mp4" gives a form
     * field "file" whose filename is "clip.mp4". It is used for images, previews, video, audio and
     * avatars alike.
     */
    @NonNull
    private static MultipartBody.Part createFilePart(String tag, String pathFile) {
        File audioFile = new File(pathFile);
        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("*/*"), audioFile);
        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(tag, audioFile.getName(), requestFile);
    }

    /**
     * Audio counterpart of uploadVideo: one "file" part plus the duration.
     */
    public final JsonObject uploadAudio(String pathFile, float duration) throws ApiException {
        try {
            checkNetwork();

            MultipartBody.Part body = createFilePart("file", pathFile);
            // finally, execute the request
            Response<JsonObject> response = api.uploadAudioToStorage(getAuthHeader(), body, duration)
                                            .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject jsonObject = response.body();
            return jsonObject;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Loads a sticker group and parses its "stickers" array with the registered
     * StickerDeserializer. Unless isChatInputAudioItemStickers is true, stickers whose getVisible
     * is false are removed. For example, 5 stickers with 2 hidden gives 5 or 3 depending on the
     * flag.
     */
    public final List<Sticker> getStickers(long groupId, boolean isChatInputAudioItemStickers) throws ApiException {
        try {
            checkNetwork();
            Response<JsonObject> response = api.getStickersByGroupId(getAuthHeader(), groupId).execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject jsonObject = response.body();
            JsonArray jsonArray = jsonObject.getAsJsonArray("stickers");

            // An anonymous TypeToken subclass keeps the List<Sticker> type argument that erasure
            // would otherwise lose. Gson builds an ArrayList for a List type, which is why the
            // assignment to ArrayList works.
            Type listType = new TypeToken<List<Sticker>>() { }.getType();
            ArrayList<Sticker> stickerList = gson.fromJson(jsonArray, listType);
            if (!isChatInputAudioItemStickers) {
                // Removal goes through the iterator; removing inside a for-each over the same list
                // would throw ConcurrentModificationException.
                Iterator<Sticker> stickerIterator = stickerList.iterator();
                while (stickerIterator.hasNext()) {
                    Sticker sticker = stickerIterator.next();
                    if (!sticker.getVisible()) {
                        stickerIterator.remove();
                    }
                }
            }

            return stickerList;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Deferred fetch of tutor messages. Errors go to onError only while the subscriber is still
     * attached. An IOException becomes NetworkFailException directly, without handleIoException,
     * so timeouts here are not reported. An exception thrown out of the lambda, such as
     * SecurityException, is routed by Single.create to onError.
     */
    public final Single<List<TutorData>> getTutorMessages() {
        return Single.create(emitter -> {
            try {
                checkNetwork();
                Response<List<TutorData>> response = api.getTutorMessages(getAuthHeader()).execute();

                if (!response.isSuccessful()) {
                    throw toApiException(response.errorBody(), response.code());
                }
                List<TutorData> list = response.body();
                emitter.onSuccess(list);
            } catch (ApiException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            } catch (IOException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(new NetworkFailException(e.toString()));
                }
            }
        });
    }

    /**
     * Fetches all sticker packs, each parsed by StickerPackDeserializer.
     */
    public final List<StickerPack> getStickerGroups() throws ApiException {
        try {
            checkNetwork();
            Response<List<StickerPack>> response = api.getStickerGroups(getAuthHeader()).execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            List<StickerPack> stickers = response.body();

            return stickers;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Creates a group chat as a multipart request: an optional "name" text part, an optional
     * "avatar" file part, and one "users" part per user id.
     */
    public final Chat createChat(@Nullable String title, @Nullable String path, ArrayList<User> usersList) throws ApiException {
        try {
            checkNetwork();
            // a comparator that never reports equality, so repeated "users" keys are all kept
            Map<String, RequestBody> jsonBody = new TreeMap<>(new Comparator() {
                @Override
                public int compare(Object left, Object right) {
                    return -1;
                }
            });
            // Because the comparator always returns -1, each new key is placed before all existing
            // ones, so the map iterates in reverse insertion order and get() never finds a key.
            // For example, title "T" with users 1 and 2 is sent as users=2, users=1, name=T.
            if(title!=null) {
                RequestBody req_name = RequestBody.create(MediaType.parse("*/*"), title);
                jsonBody.put("name", req_name);
            }
            MultipartBody.Part body = null;
            if(path!=null) {
                body = createFilePart("avatar", path);
            }

            // Each user contributes only its id, sent as plain text; an empty list sends no
            // "users" parts.
            for(User user : usersList) {
                RequestBody req_id = RequestBody.create(MediaType.parse("*/*"), String.valueOf(user.getId()));
                jsonBody.put("users", req_id);
            }
            Response<Chat> response = api.createChatItem(getAuthHeader(), jsonBody, body)
                                      .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        }catch (IOException e) {
            throw handleIoException(e);
        }catch (SecurityException e){
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Opens or creates a one-to-one chat with userId; the response is parsed by ChatAdapter.
     */
    public final Chat createTwosomeChat(long userId) throws ApiException {
        try {
            checkNetwork();
            Response<Chat> response = api.createTwosomeChatItem(getAuthHeader(), userId)
                                              .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        }catch (IOException e) {
            throw handleIoException(e);
        }catch (SecurityException e){
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches one chat by id, parsed by ChatAdapter.
     */
    public final Chat getChatById(long chatId) throws ApiException {
        try {
            checkNetwork();
            Response<Chat> response = api.getChatById(getAuthHeader(), chatId).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            Chat chat = response.body();
            return chat;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches one page of the user's chats, always with a page size of 50. The whole PagedResponse
     * is returned so the caller can see whether a next page exists.
     */
    public final PagedResponse<Chat> getMyChats(int page) throws ApiException {
        try {
            checkNetwork();
            Response<PagedResponse<Chat>> response = api.getMyChats(getAuthHeader(), page, 50).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            PagedResponse<Chat> chatResponse = response.body();
            return chatResponse;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Returns the exception instead of throwing it, so callers write throw handleIoException(e). A
     * SocketTimeoutException is reported as non-fatal and queued for remote logging, unless its
     * message is exactly "SSL handshake timed out". Every IOException, timeout or not, comes back
     * as NetworkFailException carrying e.toString().
     */
    NetworkFailException handleIoException(IOException e) throws NetworkFailException {
        if (e instanceof SocketTimeoutException && !"SSL handshake timed out".equals(e.getMessage())) {
            JsonObject warningReport = AppUtils.buildWarningReport("timeout", e.getMessage());
            CysavikApp.reportNonFatal(new HttpTimeoutExceptionCritical(warningReport.toString()));
            // The report is sent later through executeOnUncritical, so the failing caller is not
            // held up by one more network request.
            CysavikApp.getInstance().executeOnUncritical(() -> logTimeout(warningReport));
        }
        return new NetworkFailException(e.toString());
    }

    /**
     * Sends the timeout report through logToKibana with inner type "timeout".
     */
    private void logTimeout(JsonObject warningReport) {
        logToKibana("timeout", warningReport);
    }

    /**
     * Adds users to an existing chat. The JSON body is built by the caller and passed through
     * unchanged.
     */
    public final void addUsersToChat(long chatId, JsonObject usersJson) throws ApiException {
        try {
            checkNetwork();
            Response<Void> response = api.addUsersToChat(getAuthHeader(), chatId, usersJson).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * fromCallable runs leaveChatSync once per subscription, on whatever scheduler the subscriber
     * chooses. Exceptions become onError.
     */
    public final Single<Boolean> leaveChatAsync(long chatId) {
        return Single.fromCallable(() -> leaveChatSync(chatId));
    }

    /**
     * Returns true when the server accepts the leave. A NotFoundException from toApiException is
     * reported as non-fatal and turned into false, not an error. Other failures propagate.
     */
    private Boolean leaveChatSync(long chatId) throws Exception {
        try {
            checkNetwork();
            Response<Void> response = api.leaveChat(getAuthHeader(), chatId, "").execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        } catch (NotFoundException e) {
            CysavikApp.reportNonFatal(e);
            new StringBuilder().append("leaveChat NotFoundException ").append(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deferred removeChatSync; one request per subscription.
     */
    public final Single<Boolean> removeChatAsync(long chatId) {
        return Single.fromCallable(() -> removeChatSync(chatId));
    }

    /**
     * Same result rule as leaveChatSync: true on success, false after reporting a
     * NotFoundException. Here the NotFoundException catch comes first; the exception types do not
     * overlap, so the order does not change which branch runs.
     */
    private Boolean removeChatSync(long chatId) throws Exception {
        try {
            checkNetwork();
            Response<Void> response = api.removeChat(getAuthHeader(), chatId, "").execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (NotFoundException e) {
            CysavikApp.reportNonFatal(e);
            new StringBuilder().append("removeChat NotFoundException ").append(e.getMessage());
            return false;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
        return true;
    }

    /**
     * Posts a text message with the client's send time. The server's JSON for the created message
     * is returned unparsed.
     */
    public final JsonObject postTextToChat(long chatId, String message, long timeSend) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("text", message);
            // Milliseconds become fractional seconds, for example 1500 becomes 1.5; dividing by
            // 1000.0 keeps the milliseconds as decimals.
            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            Response<JsonObject> response = api.postTextToChat(getAuthHeader(), chatId, postMess)
                                                    .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Posts an already uploaded image by server id or, failing that, by URL. If both are null, the
     * attachment is sent as an empty object.
     */
    public final JsonObject postImageToChat(long chatId, Long serverId, String url, long timeSend) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            JsonObject attachment = new JsonObject();
            // serverId takes precedence, so a URL is ignored whenever an id is present.
            if (serverId != null) {
                attachment.addProperty("image_id", serverId);
            } else if (url != null) {
                attachment.addProperty("image_url", url);
            }
            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            postMess.add("attachment", attachment);
            Response<JsonObject> response = api.postLoadedImageToChat(getAuthHeader(), chatId, postMess)
                                                      .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject responseMess = response.body();
            return responseMess;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Forwards messages by sending their forward ids as {"attachment": {"ids": [...]}} in list
     * order. The body has no client_creation_time. Returns the new messages parsed by
     * MessageDeserializer.
     */
    public final List<Message> forwardMessages(long chatId, List<Message> messages) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            JsonArray ids = new JsonArray();
            JsonObject attachment = new JsonObject();
            for (Message message : messages) {
                ids.add(message.getForwardId());
            }
            attachment.add("ids", ids);
            postMess.add("attachment", attachment);
            Response<List<Message>> response = api.forwardMsg(getAuthHeader(), chatId, postMess)
                                                       .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Posts an uploaded audio file by its server id along with the client send time in seconds.
     */
    public final JsonObject postAudioToChat(long chatId, long serverId, long timeSend) throws ApiException {

        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("audio_id", serverId);
            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            postMess.add("attachment", attachment);
            Response<JsonObject> response = api.postAudioToChat(getAuthHeader(), chatId, postMess)
                                                      .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject responseMess = response.body();
            return responseMess;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Posts an uploaded video by id. The type string selects the endpoint: "video_ar" uses the AR
     * video endpoint, while "loaded_video" and any other value use the loaded-video endpoint. type
     * must be non-null, because a switch on a null String throws NullPointerException.
     */
    public final JsonObject postVideoToChat(long chatId, int videoId, long timeSend, String type) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            JsonObject attachment = new JsonObject();
            attachment.addProperty("video_id", videoId);
            postMess.add("attachment", attachment);
            Response<JsonObject> response;
            switch (type) {
                case "video_ar": {
                    response = api
                               .postVideoArToChat(getAuthHeader(), chatId, postMess)
                               .execute();
                    break;
                }
                case "loaded_video":
                default: {
                    response = api
                               .postLoadedVideoToChat(getAuthHeader(), chatId, postMess)
                               .execute();
                    break;
                }
            }

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject responseMess = response.body();
            return responseMess;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Posts a sticker. Origin fields are added when the sticker came from a category or tag
     * search; category wins if both are set. Those ids are parsed with Integer.parseInt, so a
     * non-numeric id throws NumberFormatException before any request is made.
     */
    public final JsonObject postStickerToChat(long chatId, Sticker sticker, long timeSend, String textSticker, long idAudio) throws ApiException {

        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("sticker_id", sticker.getServer_id());
            if(sticker.getSelectFromCategoryId()!=null) {
                attachment.addProperty("category_id", Integer.parseInt(sticker.getSelectFromCategoryId()));
                attachment.addProperty("by_search", true);
            }
            else if(sticker.getSelectFromTagId()!=null) {
                attachment.addProperty("tag_id", Integer.parseInt(sticker.getSelectFromTagId()));
                attachment.addProperty("by_search", true);
            }
            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            Response<JsonObject> response;

            // Endpoint choice: non-empty text goes to the text-sticker endpoint and any idAudio is
            // ignored; otherwise a non-zero idAudio adds "audio_id" and uses the audio-sticker
            // endpoint; otherwise the plain sticker endpoint is used. For example, text "" with
            // idAudio 7 takes the audio route.
            if (!TextUtils.isEmpty(textSticker)) {
                postMess.addProperty("text", textSticker);
                postMess.add("attachment", attachment);
                response =
                        api.postTextStickerToChat(getAuthHeader(), chatId, postMess)
                                    .execute();
            } else if (idAudio != 0) {

                attachment.addProperty("audio_id", idAudio);
                postMess.add("attachment", attachment);
                response = api
                           .postAudioStickerToChat(getAuthHeader(), chatId, postMess)
                           .execute();
            } else {
                postMess.add("attachment", attachment);
                response =
                        api.postStickerToChat(getAuthHeader(), chatId, postMess)
                                    .execute();
            }

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject responseMess = response.body();
            return responseMess;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Shares a user's profile in a chat as a message with {"user_id": userId} as its attachment.
     */
    public final JsonObject postUserToChat(long chatId, long userId, long timeSend) throws ApiException {

        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("user_id", userId);
            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            postMess.add("attachment", attachment);

            Response<JsonObject> response = api.postUserToChat(getAuthHeader(), chatId, postMess)
                                                      .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject responseMess = response.body();
            return responseMess;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Posts an AR object; the attachment comes from arObject.toJson(true). With a location,
     * {"lat","lng"} is added and the geo endpoint is used; without one, the plain AR endpoint is
     * used.
     */
    public final JsonObject postArToChat(Long chatId, ChatARObject arObject, GeoPoint location, long timeSend) throws ApiException {

        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();

            double timeSendSeconds = timeSend / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);
            postMess.add("attachment", arObject.toJson(true));

            Response<JsonObject> response;
            if (location != null) {

                JsonObject jsonLocation = new JsonObject();
                jsonLocation.addProperty("lat", location.getLatitude());
                jsonLocation.addProperty("lng", location.getLongitude());
                postMess.add("location", jsonLocation);

                response = api.postGeoArMessage(getAuthHeader(), chatId, postMess)
                        .execute();
            } else {

                response = api.postArMessage(getAuthHeader(), chatId, postMess)
                        .execute();
            }

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            JsonObject responseMess = response.body();
            return responseMess;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches the SocketInfo the server returns for a chat; nothing else in this class reads it.
     */
    public final SocketInfo getDomainInfo(long chatId) throws ApiException {
        try {
            checkNetwork();
            Response<SocketInfo> response = api.getDomainName(getAuthHeader(), chatId)
                                                     .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * With createdLessThan null, fetches up to limit messages via getMessages. Otherwise the same
     * request is made through getMessagesCreatedLt with that time added.
     */
    public final List<Message> getMessages(long chatId, int limit, Double createdLessThan) throws ApiException {
        try {
            checkNetwork();
            Response<List<Message>> response;

            if (createdLessThan == null) {
                response = api.getMessages(getAuthHeader(), chatId, limit).execute();
            } else {
                response = api.getMessagesCreatedLt(getAuthHeader(), chatId, limit, createdLessThan)
                                   .execute();
            }

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches a MessagePage across all chats for the given update time; ChatResponseDeserializer
     * parses it.
     */
    public final MessagePage getAllMessages(double updateTimePage) throws ApiException {
        try {
            checkNetwork();
            Response<MessagePage> response = api.getAllMessages(getAuthHeader(), updateTimePage)
                                                     .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches a page of messages for a chat. nextUrl is passed to the IApi getMessage overload as
     * given.
     */
    public final PagedResponse<Message> getMessagesPage(long chatId, String nextUrl) throws ApiException {
        try {
            checkNetwork();
            Response<PagedResponse<Message>> response = api.getMessage(getAuthHeader(), chatId, nextUrl)
                                                                .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Deferred fetch of one message. Despite the throws clause, building the Single does not
     * throw; errors surface at subscription. Returning null reaches subscribers as a
     * NullPointerException error, because RxJava 2 rejects null values from fromCallable.
     */
    public final Single<Message> getMessageAsync(String messageId) throws ApiException {
        return Single.fromCallable(() -> getMessageSync(messageId));
    }

    private Message getMessageSync(String messageId) throws Exception {
        try {
            checkNetwork();
            Response<List<Message>> response = api.getMessage(getAuthHeader(), messageId).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            List<Message> messageList = response.body();
            if (messageList != null) {
                // Only the first element of the returned list is used. An empty list throws
                // IndexOutOfBoundsException, which reaches the subscriber as an error.
                return messageList.get(0);
            } else {
                return null;
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Clears a chat's history on the server and blocks until done. It returns true on success and
     * false after reporting a NotFoundException; other failures throw.
     */
    public final Boolean clearHistory(long chatId) throws ApiException {
        try {
            checkNetwork();
            Response<Void> response = api.clearHistory(getAuthHeader(), chatId, "").execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        } catch (NotFoundException e) {
            CysavikApp.reportNonFatal(e);
            new StringBuilder().append("clearHistory NotFoundException ").append(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Adapter so fromCallable can call clearHistory.
     */
    private Boolean clearHistorySync(long chatId) throws Exception {
        return clearHistory(chatId);
    }

    /**
     * Deferred clearHistory, run once per subscription.
     */
    public final Single<Boolean> clearHistoryAsync(long chatId) {
        return Single.fromCallable(() -> clearHistorySync(chatId));
    }

    /**
     * Updates a chat's name, avatar or both in one multipart request. Each part is built only when
     * its argument is non-null, and Retrofit leaves null parts out. The name is sent as a plain
     * form field; the avatar path is read as a file.
     */
    public final JsonObject updateChat(long chatId, @Nullable String name, @Nullable String avatarOrNamePath) throws ApiException {
         try {
             checkNetwork();
             MultipartBody.Part avatar = null;
             if (avatarOrNamePath!=null) {
                 avatar = createFilePart("avatar", avatarOrNamePath);
             }
             MultipartBody.Part name_avatar = null;
             if (name!=null) {
                 name_avatar = MultipartBody.Part.createFormData("name", name);
             }
             Response<JsonObject> response = api.updateChat(getAuthHeader(), chatId, name_avatar, avatar)
                     .execute();

             if (!response.isSuccessful()) {
                 throw toApiException(response.errorBody(), response.code());
             }
             return response.body();
         } catch (IOException e) {
             throw handleIoException(e);
         } catch (SecurityException e) {
             throw new NetworkFailException(e.toString());
         }
     }

    /**
     * Wraps removeMessages in a Completable that runs once per subscription.
     */
    public final Completable removeMessagesAsync(ArrayList<Pair<Message, Integer>> toDelete) {
        return Completable.create(emitter -> runRemoveMessages(toDelete, emitter));
    }

    /**
     * onComplete is signalled after removeMessages returns normally, including when nothing needed
     * to be sent.
     */
    private void runRemoveMessages(ArrayList<Pair<Message, Integer>> toDelete, CompletableEmitter emitter) throws Exception {
        try {
            removeMessages(toDelete);
            emitter.onComplete();
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }

    /**
     * Deletes messages on the server. Only messages whose status equals 2 are included, and each
     * message's status must be non-null. If none qualify, the method returns before checking the
     * network. An IOException here becomes NetworkFailException without handleIoException, so
     * timeouts are not reported.
     */
    public final void removeMessages(ArrayList<Pair<Message, Integer>> toDelete) throws ApiException {
        try {
            JsonObject postMess = new JsonObject();
            JsonArray idArray = new JsonArray();
            for (int i = 0; i < toDelete.size(); i++) {
                if (toDelete.get(i).first.getStatus().intValue() == 2) {
                    idArray.add(new JsonPrimitive(toDelete.get(i).first.getId()));
                }
            }

            if (idArray.size() == 0) {
                return;
            }

            checkNetwork();

            postMess.add("messages", idArray);
            Response<Void> response = api.removeMessages(getAuthHeader(), postMess).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException | SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Sends the language code and UTC offset; the server's updated User is returned.
     */
    public final User changeLocaleAndUtcOffset(String lang, int utcOffset) throws ApiException {
        try {
            checkNetwork();
            Response<User> response = api.changeUserLocaleAndUtcOffset(getAuthHeader(), lang, utcOffset)
                                            .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Changes the display name. A null or empty name is rejected locally with a reported
     * TooShortFullNameException and no request. Whitespace-only names such as " " pass this check
     * and go to the server.
     */
    public final User changeFullName(String fullName) throws ApiException {
        if(TextUtils.isEmpty(fullName)) {
            TooShortFullNameException er = new TooShortFullNameException();
            CysavikApp.reportNonFatal(er);
            throw er;
        }

        try {
            checkNetwork();
            Response<User> response = api.changeFullName(getAuthHeader(), fullName).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Sets the avatar by URL and returns the updated User.
     */
    public final User addAvatar(String url) throws ApiException {
        try {
            checkNetwork();
            Response<User> response = api.addAvatar(getAuthHeader(), url)
                                            .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Updates the profile's about text and returns the updated User.
     */
    public final User changeAbout(String about) throws ApiException {
        try {
            checkNetwork();
            Response<User> response = api.changeAbout(getAuthHeader(), about)
                                           .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Marks messages with a status. READ and PLAYED have their own endpoints, and every other
     * status uses the delivered endpoint. The body is the caller's JSON unchanged. status must be
     * non-null, because switching on a null enum throws.
     */
    public final Void markMessagesStatus(JsonObject postMess, MessageStatus status) throws ApiException {
        try {
            checkNetwork();
            new StringBuilder().append("api chats = ").append(postMess.toString());

            Response<Void> response;
            switch (status) {
            case READ:
                response = api.markMessagesAsRead(getAuthHeader(), postMess).execute();
                break;
            case PLAYED:
                response = api.markMessagesAsPlayed(getAuthHeader(), postMess).execute();
                break;
            default:
                response = api.markMessagesAsDelivered(getAuthHeader(), postMess).execute();
                break;
            }

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Blacklists a user; the empty-string argument goes to IApi as is.
     */
    public final void addToBlacklist(long userId) throws ApiException {
        try {
            checkNetwork();
            Response<Void> response = api.addToBlacklist(getAuthHeader(), userId, "").execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Same paging scheme as getUserFollowing: page size 100, then each next URL until null, with
     * all pages merged into one list. A failure on any page throws and discards what was
     * collected.
     */
    public final ArrayList<User> getBlacklist() throws ApiException {
        try {
            checkNetwork();
            ArrayList<User> userList = new ArrayList<User>();
            Response<UserPage> response = api.getBlacklist(getAuthHeader(), 100).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            UserPage model = response.body();
            String nextPage = model.next;
            userList.addAll(model.results);

            while (nextPage != null) {
                Response<UserPage> blacklistResponse = api.getNextBlacklist(nextPage, getAuthHeader()).execute();

                if (!blacklistResponse.isSuccessful()) {
                    throw toApiException(blacklistResponse.errorBody(), blacklistResponse.code());
                }

                model = blacklistResponse.body();
                nextPage = model.next;

                userList.addAll(model.results);
            }
            return userList;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Removes a user from the blacklist.
     */
    public final void removeFromBlacklist(long userId) throws ApiException {
        try {
            checkNetwork();
            Response<Void> response = api.removeFromBlacklist(getAuthHeader(), userId).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }


    /**
     * Sends feedback as {"text": ...}. "email" and "subject" are added only when non-empty, so
     * null and "" are treated alike.
     */
    public final void postFeedback(String feedback, String author, String title) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("text", feedback);
            if (!TextUtils.isEmpty(author)) {
                postMess.addProperty("email", author);
            }
            if (!TextUtils.isEmpty(title)) {
                postMess.addProperty("subject", title);
            }
            new StringBuilder().append("sendFeedback postFeedback ").append(getAuthHeader()).append(" jsonObject ").append(postMess);
            Response<Void> response = api.postFeedback(getAuthHeader(), postMess).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Fetches the app settings object from the server; parsing is left to the default Gson
     * mapping.
     */
    public final AppSettings getSettings() throws ApiException {
        try {
            checkNetwork();
            Response<AppSettings> response = api.getSettings(getAuthHeader())
                                                    .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            AppSettings settings = response.body();
            return settings;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Announces an outgoing call to userId. CONFERENCE_TYPE_VIDEO sends type "video"; any other
     * conference type sends "audio".
     */
    public final Void startOutgoingCall(long userId, Consts.ConferenceType type) throws ApiException {
        try {
            checkNetwork();

            String callType = type.equals(Consts.ConferenceType.CONFERENCE_TYPE_VIDEO) ? "video" : "audio";

            JsonObject postMess = new JsonObject();
            postMess.addProperty("type", callType);

            Response<Void> response = api.outgoingCall(getAuthHeader(), userId, postMess).execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Static so the async wrappers and other classes can use the same connectivity gate. It reads
     * the app-wide state and throws NoNetworkException when offline.
     */
    public static void checkNetwork() throws NoNetworkException {
        CysavikApp sharedInstance = CysavikApp.getInstance();
        boolean networkConnected = sharedInstance.isNetworkConnected();
        if (!networkConnected) {
            throw new NoNetworkException("No groupsFromNetwork");
        }
    }
    /**
     * Removes a user from a chat on the server. The local ChatRepository is updated before the
     * Single succeeds, so subscribers already see the local change.
     */
    public final Single<Chat> excludeUserFromChatAsync(long chatId, User userLocale) {
        return Single.create(emitter -> excludeUserFromChat(userLocale, chatId, emitter));
    }
    /**
     * Sends {"user": id}. The Chat returned by the server is passed to
     * ChatRepository.removeUserFromChat together with the removed user, then emitted.
     */
    private void excludeUserFromChat(User userLocale, long chatId, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("user", userLocale.getId());
            Response<Chat> response = api.postChatExclude(getAuthHeader(), chatId, postMess)
                                              .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            Chat chat = response.body();

            ChatRepository.getInstance().removeUserFromChat(chat, userLocale);

            emitter.onSuccess(chat);
        } catch (ApiException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        } catch (IOException | SecurityException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(new NetworkFailException(e.toString()));
            }
        }
    }
    /**
     * Makes a user a chat admin; emits the Chat the server returns. Nothing local is updated here.
     */
    public final Single<Chat> makeChatAdminAsync(long chatId, User userLocale) {
        return Single.create(emitter -> makeChatAdmin(userLocale, chatId, emitter));
    }
    private void makeChatAdmin(User userLocale, long chatId, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("user", userLocale.getId());
            Response<Chat> response = api.postNewAdmin(getAuthHeader(), chatId, postMess)
                                                      .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            emitter.onSuccess(response.body());
        } catch (ApiException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        } catch (IOException | SecurityException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(new NetworkFailException(e.toString()));
            }
        }
    }
    /**
     * Posts a call-record message with call type, status and duration. The send time is converted
     * from ms to seconds, and MessageDeserializer parses the reply.
     */
    public final Message postCall(long chatId, String call_type, String callMessageStatus, double duration, long time) throws ApiException {

        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();

            double timeSendSeconds = time / 1000.0;
            postMess.addProperty("client_creation_time", timeSendSeconds);

            JsonObject attachment = new JsonObject();
            attachment.addProperty("call_type", call_type);
            attachment.addProperty("call_status", callMessageStatus);
            attachment.addProperty("duration", duration);
            postMess.add("attachment", attachment);

            Response<Message> response = api.postCall(getAuthHeader(), chatId, postMess)
                                                      .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Checks a push token with the server and returns the inverse of its "active" flag. For
     * example, {"active": true} gives false and {"active": false} gives true. A reply without
     * "active" throws NullPointerException.
     */
    public final boolean checkGcmToken(String token) throws ApiException, JSONException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("registration_id", token);

            Response<JsonObject> response = api.checkGCMToken(getAuthHeader(), postMess).execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }

            JsonObject responseMess = response.body();
            return !responseMess.get("active").getAsBoolean();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Always sends build 815 and active true along with the given device fields.
     */
    public final Single<JsonObject> registerDeviceInfoAsync(String token, String manufacturer, String model, String type, String version, String appVersion) {
        return Single.create(emitter -> sendDeviceInfo(token, manufacturer, model, type, version, 815, appVersion, true, emitter));
    }
    /**
     * Registers device info: token as "uuid", plus brand, model, OS, OS version, build, the
     * running SDK level from Build.VERSION.SDK_INT, and app version. Emits the server's JSON
     * reply.
     */
    private void sendDeviceInfo(String deviceToken,

                                                      String manufacturer,
                                                      String model,
                                                      String os,
                                                      String v,
                                                      int build,
                                                      String app_version,
                                                      boolean active,
                                                      SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();

            JsonObject postMess = new JsonObject();
            postMess.addProperty("uuid", deviceToken);
            postMess.addProperty("brand", manufacturer);
            postMess.addProperty("model", model);
            postMess.addProperty("os", os);
            postMess.addProperty("os_version", v);
            postMess.addProperty("build", build);
            postMess.addProperty("sdk_version", Build.VERSION.SDK_INT);
            postMess.addProperty("app_version", app_version);
            postMess.addProperty("active", active);
            Response<JsonObject> response;
            response = api.postDeviceInfo(getAuthHeader(), postMess)
                                                   .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (ApiException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        } catch (IOException | SecurityException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(new NetworkFailException(e.toString()));
            }
        }
    }
    /**
     * Fetches the bot chat via a method reference to fetchBotChat.
     */
    public final Single<Chat> getBotChatAsync() {
        return Single.create(this::fetchBotChat);
    }
    /**
     * One request; a non-2xx status is mapped by toApiException and delivered as onError.
     */
    private void fetchBotChat(SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<Chat> response = api.getBotChat(getAuthHeader())
                                              .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (ApiException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        } catch (IOException | SecurityException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(new NetworkFailException(e.toString()));
            }
        }
    }
    /**
     * Always uses fallback = true, so non-empty results are also cached.
     */
    public final Single<List<SuggestUser>> getSuggestUsersAsync(long[] excludeIds) {
        return Single.create(emitter -> {
            fetchSuggestUsers(excludeIds, true, emitter);
        });
    }

    /**
     * Requests suggested users. Given excludeIds, it sends {"exclude_ids": [...]}; with null it
     * passes a null body. The results are copied into a new list and emitted first. When fallback
     * is true and the list is non-empty, they are then written into the suggest-user cache.
     */
    private void fetchSuggestUsers(long[] excludeIds, boolean fallback, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();

            JsonObject postMess = null;
            if (excludeIds != null) {
                JsonArray jsonArray = new JsonArray();

                for (long excludeId : excludeIds) {
                    jsonArray.add(excludeId);
                }

                postMess = new JsonObject();
                postMess.add("exclude_ids", jsonArray);
            }

            Response<PagedResponse<SuggestUser>> response = api.getSuggestUsers(getAuthHeader(), postMess)
                                                                    .execute();
            if (response.isSuccessful()) {

                List<SuggestUser> suggestUsers = new ArrayList<>(response.body().results);
                emitter.onSuccess(suggestUsers);
                if (fallback && suggestUsers.size() > 0) {
                    CacheDatabase.getCallbacks().getSuggestUserDao().insertOrReplaceInTx(suggestUsers);
                }
            } else {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (ApiException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        } catch (IOException | SecurityException e) {
            if (!emitter.isDisposed()) {
                emitter.onError(new NetworkFailException(e.toString()));
            }
        }
    }
    /**
     * Creates a chat with the given user, flagged {"suggested": true}; the new Chat is returned.
     */
    public final Chat createSuggestionChat(Long id) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("suggested", true);
            Response<Chat> response = api.createSuggestionChat(getAuthHeader(), id, postMess)
                                              .execute();

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {

            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Accepts a suggested chat; emits true on success.
     */
    public final Single<Boolean> acceptSuggestChatAsync(Long chatId) {
        return Single.create(emitter -> acceptSuggestChat(chatId, emitter));
    }
    /**
     * Catches every Exception, so errors of any kind, toApiException results included, reach
     * onError unchanged.
     */
    private void acceptSuggestChat(Long id, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<Void> response = api.acceptSuggestChat(getAuthHeader(), id)
                                              .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(true);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Sets whether the user gets suggestions; emits the server's updated User.
     */
    public final Single<User> changeSuggestionAsync(boolean withSuggestions) {
        return Single.create(emitter -> changeSuggestion(withSuggestions, emitter));
    }
    private void changeSuggestion(boolean withSuggestions, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<User> response = api.changeSuggestion(getAuthHeader(), withSuggestions)
                                           .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Turns visit notifications on or off; emits the updated User.
     */
    public final Single<User> changeVisitsNotifyAsync(boolean notify) {
        return Single.create(emitter -> changeVisitsNotify(notify, emitter));
    }
    private void changeVisitsNotify(boolean notify, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<User> response = api.changeVisitsNotify(getAuthHeader(), notify)
                                           .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Sets whether the user appears in global search; emits the updated User.
     */
    public final Single<User> changeGlobalSearchAsync(boolean on) {
        return Single.create(emitter -> changeGlobalSearch(on, emitter));
    }
    private void changeGlobalSearch(boolean on, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<User> response = api.changeGlobalSearch(getAuthHeader(), on)
                                              .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Sends the gender string unchanged; emits the updated User.
     */
    public final Single<User> changeGenderAsync(String gender) {
        return Single.create(emitter -> changeGender(gender, emitter));
    }
    private void changeGender(String gender, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<User> response = api.changeGender(getAuthHeader(), gender)
                                              .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Sends the birthday as the float given; no unit conversion is done here. Emits the updated
     * User.
     */
    public final Single<User> changeBirthdayAsync(float birthday) {
        return Single.create(emitter -> changeBirthday(birthday, emitter));
    }
    private void changeBirthday(float birthday, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            Response<User> response = api.changeBirthday(getAuthHeader(), birthday)
                                              .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(response.body());
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Sets a chat's prediction sticker to customId. The returned Sticker is written back to the
     * sticker cache with update before it is returned.
     */
    public final Sticker changePrediction(long chatId, long customId) throws ApiException {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("sticker_id", customId);
            Response<Sticker> response = api.changePrediction(getAuthHeader(), chatId, postMess)
                                                .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            Sticker sticker = response.body();
            CacheDatabase2.getCallbacks().getStickerDao().update(sticker);
            return sticker;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Activates or deactivates a sticker pack; each state has its own endpoint.
     */
    public final void setStickerPackActive(long packId, boolean isActive) throws ApiException {
        try {
            checkNetwork();

            Response<Void> response;

            if (isActive) {
                response = api.activateStickerPack(getAuthHeader(), packId)
                                       .execute();
            } else {
                response = api.deactivateStickerPack(getAuthHeader(), packId)
                                       .execute();
            }

            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Fetches one sticker and caches it with insertOrReplace, so later loadPredictionData lookups
     * can find it locally.
     */
    private Sticker fetchSticker(long stickerServerId) throws ApiException {
        try {
            checkNetwork();
            Response<Sticker> response = api.getSticker(getAuthHeader(), stickerServerId)
                                                 .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            Sticker sticker = response.body();
            CacheDatabase2.getCallbacks().getStickerDao().insertOrReplace(sticker);
            return sticker;
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Deferred fetchSticker that emits the sticker or the error.
     */
    public final Single<Sticker> getStickerAsync(long stickerServerId) {
        return Single.create(emitter -> emitSticker(stickerServerId, emitter));
    }
    private void emitSticker(long stickerServerId, SingleEmitter emitter) throws Exception {
        try {
            Sticker sticker = fetchSticker(stickerServerId);
            emitter.onSuccess(sticker);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Builds PredictionData for a chat sticker, preferring the local cache and going to the server
     * only for missing entries.
     */
    public final Single<PredictionData> getPredictionDataAsync(@NonNull Sticker chatSticker) {
        return Single.create(emitter -> loadPredictionData(chatSticker, emitter));
    }
    /**
     * Uses the cached sticker if it has a non-empty prediction id list; otherwise it fetches the
     * sticker, which also caches it. Each prediction id is then loaded from cache or fetched. For
     * example, ids [5, 7] with 5 cached makes one request for 7 and yields [s5, s7]. Any failed
     * fetch fails the whole Single.
     */
    private void loadPredictionData(Sticker chatSticker, SingleEmitter emitter) throws Exception {
        try {

            Sticker cachedSticker = CacheDatabase2.getCallbacks().getStickerDao().load(chatSticker.getServer_id());
            List<Long> predictionIdList = cachedSticker == null ? null : cachedSticker.getPredictionIdList();
            if (predictionIdList == null || predictionIdList.isEmpty()) {
                cachedSticker = fetchSticker(chatSticker.getServer_id());
            }

            PredictionData predictionData;
            // Reached only if the fetch returned no body; PredictionData is then built from the
            // chat sticker alone.
            if (cachedSticker == null) {
                predictionData = new PredictionData(chatSticker);
            } else {
                predictionIdList = cachedSticker.getPredictionIdList();
                if (predictionIdList != null && !predictionIdList.isEmpty()) {
                    List<Sticker> predictionStickers = new ArrayList<>();
                    for (Long id : predictionIdList) {
                        Sticker foundStickerFromDb = CacheDatabase2.getCallbacks().getStickerDao().load(id);
                        if (foundStickerFromDb == null) {
                            foundStickerFromDb = fetchSticker(id);
                        }

                        // Ids whose fetch produced no body are skipped, so the list can be shorter
                        // than the id list.
                        if (foundStickerFromDb != null) {
                            predictionStickers.add(foundStickerFromDb);
                        }
                    }
                    predictionData = new PredictionData(cachedSticker, predictionStickers);
                } else {
                    predictionData = new PredictionData(cachedSticker);
                }
            }

            emitter.onSuccess(predictionData);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }



    /**
     * Sends a log record to a dated index URL. It adds timestamp, user id, app version, os and
     * inner_type to the caller's object, which is modified in place. It runs on the calling thread
     * without a connectivity check, and every exception is only printed.
     */
    public final void logToKibana(String type, JsonObject object) {

        try {
            String url = "https://logs.quillo.example/logs-" + TimeFormatter.getInstance().getCurrentDate() + "/_doc/";

            object.addProperty("@timestamp", TimeFormatter.getInstance().getLoggingFormat(System.currentTimeMillis()));
            object.addProperty("user_id", CurrentUser.getCurrentUserId());
            object.addProperty("app_version", "1.5.415");
            object.addProperty("os", "android");
            object.addProperty("inner_type", type);

            Response<Void> response = api.logToKibana(url, object)
                                              .execute();
            new StringBuilder().append("logToKibana type ").append(type).append(" response.isSuccessful() ").append(response.isSuccessful());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Tells the server that the sticker search found nothing for a text (params holds "text");
     * type names the search ("tag"). Runs on the calling thread; nothing waits for the answer, so
     * every failure is only printed.
     */
    public final void postTagSearch(String type, JsonObject params) {
        try {
            checkNetwork();
            Response<Void> response = api.postTagSearch(getAuthHeader(), type, params)
                                              .execute();
            new StringBuilder().append("postTagSearch type ").append(type).append(" response.isSuccessful() ").append(response.isSuccessful());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The users who liked a wall post. Blocking; must not run on the main thread.
     */
    public final List<User> getPostLikes(long postId) throws ApiException {
        // Returns the list from getLikes of the ProfileLikes body.
        try {
            checkNetwork();
            Response<ProfileLikes> response = api.getPostLikes(getAuthHeader(), postId)
                                                    .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body().getLikes();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Deferred sticker-category fetch via fetchStickerCategories.
     */
    public final Single<List<StickerCategory>> getStickerCategoriesAsync() {
        return Single.create(this::fetchStickerCategories);
    }
    /**
     * Fetches categories without a connectivity check. The list is emitted first; then the current
     * time in ms is stored under a TinyDb key and the list is written to the category cache.
     */
    private void fetchStickerCategories(SingleEmitter emitter) throws Exception {
        try {
            new StringBuilder().append("getCategories web ").append(Thread.currentThread().getName());
            Response<List<StickerCategory>> response = api.getStickerCategories(getAuthHeader())
                                                               .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            List<StickerCategory> list = response.body();
            emitter.onSuccess(list);
            TinyDbWrap.TinyDbHolder.getInstance().putLong("poiuyvsajklcsf23", System.currentTimeMillis());

            CacheDatabase.getCallbacks().getStickerCategoryDao().insertOrReplaceInTx(list);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Deferred sticker-tag fetch via fetchStickerTags.
     */
    public final Single<List<StickerTag>> getStickerTagsAsync() {
        return Single.create(this::fetchStickerTags);
    }

    /**
     * Incremental tag sync. It sends the stored check time, then stores a new check time in
     * seconds on the server's clock before emitting and caching. For example, now = 10,000 ms with
     * a server delta of 2,000 ms stores 8.0.
     */
    private void fetchStickerTags(SingleEmitter emitter) throws Exception {
        try {
            double checkTime = TinyDbWrap.TinyDbHolder.getInstance().getDouble("poiuyvsajklcsdfjls3sf24");
            Response<List<StickerTag>> response = api.getStickerTags(getAuthHeader(), checkTime)
                                                         .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            List<StickerTag> list = response.body();
            long now = System.currentTimeMillis();
            long delta = TimeFormatter.getInstance().getServerTimeDelta();
            // Subtracting the server delta moves the local clock onto the server's clock, so the
            // next request asks for changes in the server's own time frame.
            double newCheckTime = (now - delta) / 1000.0;

            TinyDbWrap.TinyDbHolder.getInstance().putDouble("poiuyvsajklcsdfjls3sf24", newCheckTime);
            emitter.onSuccess(list);


            CacheDatabase2.getCallbacks().getStickerTagDao().insertOrReplaceInTx(list);
            new StringBuilder().append("getStickerTags stickerTag size ").append(list.size()).append(" updateTime ").append(String.format(Locale.getDefault(), "%.3f", checkTime));
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Deferred VK video share of the file at filePath.
     */
    public final Single<Boolean> shareVideoToVkAsync(String filePath) {
        return Single.create(emitter -> shareVideoToVk(filePath, emitter));
    }

    /**
     * Uses the VK SDK to save a video named "#Quillo_messenger" with wallpost=1. Its listener
     * uploads the file to the returned upload_url and stores the owner and video ids in the fields
     * below. A wall post is then made with attachment "video_<owner>_<id>", for example owner 12
     * and id 34 give "video_12_34". Emits true after both requests are issued; failures inside the
     * upload callback are only printed.
     */
    private void shareVideoToVk(String pathFile, SingleEmitter emitter) throws Exception {
        try {
            VKParameters params = new VKParameters();
            params.put("name", "#Quillo_messenger");
            params.put("wallpost", "1");

            new com.vk.sdk.api.methods.VKApiVideo()
                    .save(params)
                    .executeWithListener(new com.vk.sdk.api.VKRequest.VKRequestListener() {
                        @Override
                        public final void onComplete(com.vk.sdk.api.VKResponse vkResponse) {
                            super.onComplete(vkResponse);
                            new StringBuilder().append("shareVideoToVk ").append(vkResponse.responseString);
                            try {
                                String uploadUrl = vkResponse.json.getJSONObject("response").getString("upload_url");
                                videoOwnerId = vkResponse.json.getJSONObject("response").getInt("owner_id");
                                new StringBuilder().append("shareVideoToVk url ").append(uploadUrl).append(" pathToFile ").append(pathFile);

                                MultipartBody.Part body = createFilePart("video_file", pathFile);

                                Response<JsonObject> execute = api.postVideoToVk(uploadUrl, body).execute();
                                videoId = execute.body().get("video_id").getAsInt();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            VKParameters vkParameters = new VKParameters();
            vkParameters.put("owner_id", videoOwnerId);
            vkParameters.put("attachments", "video_" + videoOwnerId + "_" + videoId);

            new com.vk.sdk.api.methods.VKApiWall().post(vkParameters).executeWithListener(new com.vk.sdk.api.VKRequest.VKRequestListener() {
                @Override
                public final void onComplete(com.vk.sdk.api.VKResponse vkResponse) {
                    super.onComplete(vkResponse);
                    new StringBuilder().append("shareVideoToVk post video to wall ").append(vkResponse.toString());
                }
            });
            emitter.onSuccess(true);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Set by the upload callback in shareVideoToVk and read when the wall post is built. The
     * singleton shares it across calls.
     */
    private int videoOwnerId; //vk
    /**
     * Video id from the VK upload response; shared the same way as videoOwnerId.
     */
    private int videoId; //vk
    /**
     * Always loads animation group 1.
     */
    public final Maybe<AnimationGroup> getAnimationGroupAsync() {
        return Maybe.create(emitter -> fetchAnimationGroup(1, emitter));

    }
    /**
     * No status check: the body is emitted as is. A null body, as Retrofit gives for error
     * statuses, ends the Maybe with a NullPointerException error. onComplete after onSuccess has
     * no effect, because the Maybe has already terminated. Failures are also reported as
     * LoadEffectsException.
     */
    private void fetchAnimationGroup(long animGroupId, MaybeEmitter emitter) throws Exception {
        try {
            Response<AnimationGroup> response = api.getAnimGroupDetail(getAuthHeader(), animGroupId).execute();
            emitter.onSuccess(response.body());
            emitter.onComplete();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new LoadEffectsException(e));
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * fromCallable discards the returned JSON; the Completable only completes or errors.
     */
    public final Completable markPinPlayedAsync(long id) {
        return Completable.fromCallable(() -> markPinPlayed(id));
    }


    /**
     * Runs without a connectivity check and without I/O mapping, so a raw IOException reaches the
     * Completable's onError.
     */
    private Object markPinPlayed(long id) throws Exception {
        Response<JsonObject> response = api.markPinPlayed(getAuthHeader(), id)
                                                       .execute();
        if (!response.isSuccessful()) {
            throw toApiException(response.errorBody(), response.code());
        }

        JsonObject jsonObject = response.body();
        return jsonObject;
    }

    /**
     * Deferred fetch of stories for the given time.
     */
    public final Single<StoriesResponse> getStoriesAsync(double time) {
        return Single.fromCallable(() -> getStories(time));
    }
    /**
     * No connectivity check here; status and I/O failures are mapped the same way as in the
     * blocking methods.
     */
    private StoriesResponse getStories(double time) throws Exception {
        try {
            Response<StoriesResponse> response = api.getStories(getAuthHeader(), time).execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            return response.body();
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {

            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Registers a push token with {"registration_id": token}. It returns true on success and
     * throws on failure; it never returns false.
     */
    public final boolean registerTencentPushToken(String token) throws Exception {
        try {
            JsonObject postParam = new JsonObject();
            postParam.addProperty("registration_id", token);
            Response<ResponseBody> response = api.registerTencentPushToken(getAuthHeader(), postParam)
                                           .execute();
            if (response.isSuccessful()) {
                return true;
            }
            else {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {

            throw new NetworkFailException(e.toString());
        }
    }
    /**
     * Deferred privacy update for the given mode and users.
     */
    public final Single<Boolean> updatePrivacyAsync(ProfilePrivacySettingsFragment.MODE mode, List<Chatter> chatters) {
        return Single.create(emitter -> updatePrivacySync(mode, chatters, emitter));
    }

    /**
     * Sends the mode value from getMode. When chatters is non-null, it also sends the other user's
     * id from each chatter in order; an empty list sends [] and null omits the field. Emits true
     * on success.
     */
    private void updatePrivacySync(ProfilePrivacySettingsFragment.MODE mode, List<Chatter> chatters, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("privacy_mode", mode.getMode());
            if (chatters != null) {
                JsonArray ids = new JsonArray();
                for (Chatter chatter : chatters) {
                    ids.add(chatter.getOtherUserThrowNonFatalCrash().getId());
                }
                postMess.add("privacy_mode_users", ids);
            }
            Response<ResponseBody> response = api.updatePrivacy(getAuthHeader(), postMess)
                                           .execute();
            if (!response.isSuccessful()) {
                throw toApiException(response.errorBody(), response.code());
            }
            emitter.onSuccess(true);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Deferred global user search for the given text.
     */
    public final Single<List<User>> globalSearchAsync(String globalSearch) {
        return Single.create(emitter -> globalSearch(globalSearch, emitter));
    }

    /**
     * Posts {"text": query} and emits the users list from the result; the body is sent without
     * trimming or a length check.
     */
    private void globalSearch(String globalSearch, SingleEmitter emitter) throws Exception {
        try {
            checkNetwork();
            JsonObject postMess = new JsonObject();
            postMess.addProperty("text", globalSearch);
            Response<GlobalSearchResult> response = api.globalSearch(getAuthHeader(), postMess)
                                                       .execute();
            if (response.isSuccessful()) {
                List<User> usersFromSearch = response.body().users;
                emitter.onSuccess(usersFromSearch);
            } else {
                throw toApiException(response.errorBody(), response.code());
            }
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }
    /**
     * Deferred fetch of the signed-in user's own profile.
     */
    public final Single<User> getUserSelfAsync() {
        return Single.fromCallable(this::getUserSelf);
    }

    /**
     * No connectivity check; a non-2xx status goes through toApiException.
     */
    private User getUserSelf() throws Exception {
        try {
            Response<User> userResponse = api.getUserSelf(getAuthHeader())
                                                  .execute();

            if (userResponse.isSuccessful()) {
                User user = userResponse.body();
                return user;
            } else {
                throw toApiException(userResponse.errorBody(), userResponse.code());
            }
        } catch (IOException e) {
            throw handleIoException(e);
        } catch (SecurityException e) {
            throw new NetworkFailException(e.toString());
        }
    }

    /**
     * Maps an error response to an exception. Known cases are thrown from here; the generic case
     * is returned, which is why callers use throw toApiException(...). Every 5xx status is first
     * reported as non-fatal, then handled like other statuses. For example, 500 with body {} is
     * reported and returns RetrofitException("500").
     */
    public final ApiException toApiException(ResponseBody errorBody, int httpStatusCode) throws ApiException {
        if (httpStatusCode >= 500 && httpStatusCode <= 599) {
            CysavikApp.reportNonFatal(new InternalServerErrorException("Internal server error or whatever, httpStatusCode = " + httpStatusCode));
        }

        // With no error body, none of the cases below can match, and the result is
        // RetrofitException with the status code as its text, for example "502".
        if (errorBody != null) {
            try {
                // Uses the same converter factory and Gson as normal responses to parse the body
                // into ErrorResponse. A read or parse IOException is turned into
                // ParseResponseException below.
                Converter<ResponseBody, ?> converter
                        = gsonConverterFactory.responseBodyConverter(ErrorResponse.class, new Annotation[0], retrofit);
                ErrorResponse errorResponse = (ErrorResponse) converter.convert(errorBody);
                String errorCode = errorResponse.code;

                // An "AuthenticationFailed" code with any status logs the user out through
                // CysavikApp before AuthFailedException is thrown. It is checked before the status
                // switch so it takes precedence over every other case.
                if ("AuthenticationFailed".equals(errorCode)) {
                    CysavikApp.logoutInvalidToken();
                    throw new AuthFailedException();
                }

                switch (httpStatusCode) {
                case 400:
                    // Only the first entry of the phone and fullName arrays is checked. A 400
                    // matching neither leaves the switch and ends as RetrofitException("400").
                    if (errorResponse.phone != null && errorResponse.phone.length > 0 && "Invalid Phone".equals(errorResponse.phone[0])) {
                        throw new InvalidPhoneException();
                    }

                    if (errorResponse.fullName != null && errorResponse.fullName.length > 0 && ("PermissionDenied".equals(errorResponse.fullName[0]) || "Permission denied".equals(errorResponse.fullName[0]))) {
                        throw new BadRequestFullNameException();
                    }

                    break;
                case 403:
                    // A null code is replaced by "", because a switch on a null String throws;
                    // unknown codes leave the switch and end as RetrofitException("403").
                    String errCode = errorResponse.code != null ? errorResponse.code : "";
                    switch (errCode) {
                    case "UpgradeRequired":
                        throw new UpgradeRequiredException(errorResponse.type, errorResponse.detail);
                    case "PermissionDenied":
                        throw new BlacklistException();
                    case "CallerNotFollowed":
                        throw new NotFollowedException();
                    }
                    break;
                case 404:
                    // Only these two exact detail texts give NoImageException; every other 404
                    // with a body becomes NotFoundException after the switch.
                    if ("No Image matches the given query.".equals(errorResponse.detail) || "No ImageComment matches the given query.".equals(errorResponse.detail)) {
                        throw new NoImageException();
                    }
                    break;
                case 429:
                    new StringBuilder().append("TooManyRequestsException ").append(errorResponse.type).append(" detail ").append(errorResponse.detail);

                    // Every 429 with a body throws here and carries the server's detail and wait.
                    throw new TooManyRequestsException(errorResponse.detail, errorResponse.wait);
                case 503:
                    // Maintenance needs both type "alert" and code "MaintenanceWork"; any other
                    // 503 ends as RetrofitException("503").
                    if ("alert".equals(errorResponse.type) && "MaintenanceWork".equals(errorResponse.code)) {
                        new StringBuilder().append("maintenance work on server ").append(errorResponse.detail);
                        throw new MaintenanceWorkException(errorResponse.type, errorResponse.detail);
                    }
                }
            } catch (IOException e) {
                new StringBuilder().append("api parse error httpStatusCode ").append(e.toString());
                throw new ParseResponseException(e);
            }

            // Reached only when a body was present, so a 404 with no body returns
            // RetrofitException("404"), not NotFoundException.
            if (httpStatusCode == 404) {
                throw new NotFoundException();
            }
        }

        // The generic result for every status not handled above, carrying the numeric code as
        // text.
        return new RetrofitException(String.valueOf(httpStatusCode));
    }
}
