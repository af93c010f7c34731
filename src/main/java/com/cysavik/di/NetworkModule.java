/*
 * Supplies networking for injection and for static use. It covers the API base URL with a language
 * segment, socket URLs redirected by an optional server setting, the OkHttpClient setup, the API
 * services and a MessageSender bound to its scheduler. The language is fixed once, at class load,
 * from the default Locale. baseUrl and socketUrl read the server property on every call, so a
 * change to it takes effect while the app runs.
 */
package com.cysavik.di;

import android.os.Build;
import android.support.annotation.Nullable;

import com.readystatesoftware.chuck.ChuckInterceptor;
import com.cysavik.api.ApiService;
import com.cysavik.api.WallApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Chat;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.service.MessageSender;

import dagger.Module;
import dagger.Provides;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@Module
public final class NetworkModule {
    private static String language;

    /**
     * Mutable public set filled once at class load. Static blocks run in source order, so this set
     * is filled before the language is computed.
     */
    public static final Set<String> cyrillicLanguages = new HashSet<>();

    static {
        cyrillicLanguages.add("ru");
        cyrillicLanguages.add("uk");
        cyrillicLanguages.add("be");
        cyrillicLanguages.add("az");
        cyrillicLanguages.add("hy");
        cyrillicLanguages.add("ka");
        cyrillicLanguages.add("kk");
        cyrillicLanguages.add("ky");
        cyrillicLanguages.add("tg");
        cyrillicLanguages.add("uz");
    }

    static {
        // Read once per class load; later changes to the default locale are not reflected.
        String temp = Locale.getDefault().getLanguage();

        // Java's Locale still reports the legacy codes for Hebrew, Yiddish and Indonesian, so
        // these are mapped to their current ISO 639 codes.
        switch (temp) {
            case "iw":
                language = "he";
                break;
            case "ji":
                language = "yi";
                break;
            case "in":
                language = "id";
                break;
            default:
                language = temp;
        }

        // Keeps only the first two characters, so a three-letter code such as fil becomes fi.
        language = language.substring(0, 2);
    }

    public static String baseUrl() {
        // With the setting present, the result is the setting, then "/", then the language and a
        // trailing "/"; for language en that ends in "/en/". Without it, the built-in host is used
        // before the language.
        return (server() != null ? server() + "/" : "https://api.messenger.example/") + language + "/";
    }

    /**
     * The one server setting: the system property cysavik.server, a scheme, host and port such as
     * http://127.0.0.1:8000. Null (unset) keeps the built-in hosts.
     */
    @Nullable
    public static String server() {
        return System.getProperty("cysavik.server");
    }

    /**
     * A built-in socket URL ("wss://host:port/path"), with its scheme, host and port taken from the
     * setting when it is set: ws:// when the setting's scheme is plain http, else wss://.
     */
    public static String socketUrl(String url) {
        String server = server();
        if (server == null) {
            return url;
        }
        // Only the built-in URL's path and query survive; its scheme, host and port are replaced
        // by the setting's.
        URI socket = URI.create(url);
        URI setting = URI.create(server);
        return ("http".equals(setting.getScheme()) ? "ws://" : "wss://") + setting.getRawAuthority() + socket.getRawPath()
                + (socket.getRawQuery() != null ? "?" + socket.getRawQuery() : "");
    }

    public static String getLanguage() {
        return language;
    }

    @Provides
    public final OkHttpClient provideHttpClient() {
        return buildHttpClient();
    }

    @Provides
    @Singleton
    public final WallApiService provideWallApiService(OkHttpClient httpClient) {
        return WallApiService.Factory.create(httpClient, baseUrl());
    }

    @Provides
    @Singleton
    public final ApiService provideApiClient() {
        // Returns the existing ApiService instance instead of constructing one, so injected
        // callers and getInstance() callers share the same object.
        return ApiService.getInstance();
    }

    @Provides
    public final MessageSender provideMessageSender(ApiService backend,
                                       @Named("MessageSenderScheduler") ScheduledExecutorService scheduler) {
        return new MessageSender(backend, scheduler);
    }

    public static OkHttpClient buildHttpClient() {
        // The logger discards every message and the level is NONE, so this interceptor logs
        // nothing as configured.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
        });
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.NONE;
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        loggingInterceptor.setLevel(level);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Allows 15 seconds to connect and 60 seconds each for reads and writes.
        builder.connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        // If checking for or creating the inspection interceptor fails, the failure is reported
        // and the client is built without that interceptor.
        try {
            if (Chat.enabledChuckInterceptor()) {
                builder.addInterceptor(new ChuckInterceptor(CysavikApp.getInstance()));
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        // This lambda runs on every request, so the user-id header reflects the current user when
        // the request is sent, not when the client was built.
        builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "Cysavik/1.5.415 (Android; " + Build.VERSION.SDK_INT + ")")
                .header("Cysavik-User-Id", String.valueOf(CurrentUser.getCurrentUserId())).build()));

        // Application interceptors run in the order they were added, so the logging interceptor
        // sees the request with both headers already set.
        return builder
                .addInterceptor(loggingInterceptor)
                .build();
    }

    @Nullable
    public static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            CysavikApp.reportNonFatal(e);
            return null;
        }

        try {
            // null trust managers: the platform's default certificate validation is used
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            CysavikApp.reportNonFatal(e);
            return null;
        }

        return sslContext.getSocketFactory();
    }
}
