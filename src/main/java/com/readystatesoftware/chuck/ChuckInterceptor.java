/*
 * Logs every OkHttp call as an HttpTransaction row through a ContentProvider. The request side is
 * inserted before the call continues down the chain, and the same row is updated once the response
 * or error is known. A notification is shown on the insert and on each successful update. Bodies
 * are captured only when Content-Encoding is absent, identity or gzip and the first bytes decode
 * as text, and stored text is limited to maxBodyLength bytes.
 */
package com.readystatesoftware.chuck;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.readystatesoftware.chuck.internal.data.ChuckContentProvider;
import com.readystatesoftware.chuck.internal.data.HttpTransaction;
import com.readystatesoftware.chuck.internal.support.NotificationHelper;
import com.readystatesoftware.chuck.internal.support.RetentionManager;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public final class ChuckInterceptor implements Interceptor {

    public enum Period {
        ONE_HOUR, ONE_DAY, ONE_WEEK, FOREVER
    }

    /**
     * Fixed retention window passed to RetentionManager, which is asked to run maintenance on
     * every request.
     */
    private static final Period retentionPeriod = Period.ONE_WEEK;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Byte cap on stored body text, and on how many compressed bytes are peeked for a gzip
     * response.
     */
    private long maxBodyLength = 250000L;

    private Context context;
    private NotificationHelper notifier;
    private RetentionManager cleaner;
    private boolean showNotification;

    public ChuckInterceptor(Context context) {
        this.context = context.getApplicationContext();
        this.notifier = new NotificationHelper(this.context);
        this.showNotification = true;
        this.cleaner = new RetentionManager(this.context, retentionPeriod);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        boolean hasRequestBody = request.body() != null;

        HttpTransaction transaction = new HttpTransaction();
        transaction.setRequestDate(new Date());
        transaction.setMethod(request.method());
        transaction.setUrl(request.url().toString());
        transaction.setRequestHeaders(request.headers());

        if (hasRequestBody) {
            if (request.body().contentType() != null) {
                transaction.setRequestContentType(request.body().contentType().toString());
            }
            if (request.body().contentLength() != -1L) {
                transaction.setRequestContentLength(request.body().contentLength());
            }
        }

        // A body is stored only when Content-Encoding is absent, identity or gzip.
        transaction.setRequestBodyIsPlainText(!hasEncodedBody(request.headers()));
        if (hasRequestBody && transaction.requestBodyIsPlainText()) {
            // The request body is written into a separate buffer so it can be inspected.
            Buffer requestBuffer = maybeGunzip(new Buffer(), isGzipped(request.headers())).buffer();
            request.body().writeTo(requestBuffer);
            Charset charset = UTF8;
            MediaType contentType = request.body().contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            // A body whose first bytes contain control characters is marked as not plain text and
            // is not stored.
            if (isPlainText(requestBuffer)) {
                transaction.setRequestBody(readBody(requestBuffer, charset));
            } else {
                transaction.setRequestBodyIsPlainText(false);
            }
        }

        final ContentValues cv =
                com.readystatesoftware.chuck.internal.data.LocalCupboard.getInstance().withEntity(HttpTransaction.class).toContentValues(transaction);
        ContentResolver cr = context.getContentResolver();
        // The provider returns the new row's URI; its last segment is the id, and the same URI is
        // used for every later update.
        Uri uri = cr.insert(ChuckContentProvider.TRANSACTION_URI, cv);
        transaction.setId(Long.valueOf(uri.getLastPathSegment()));
        if (showNotification) {
            notifier.show(transaction);
        }

        cleaner.doMaintenance();

        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            transaction.setError(e.toString());
            updateTransaction(transaction, uri);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        transaction.setRequestHeaders(response.request().headers()); // includes headers added later in the chain
        transaction.setResponseDate(new Date());
        transaction.setTookMs(tookMs);
        transaction.setProtocol(response.protocol().toString());
        transaction.setResponseCode(response.code());
        transaction.setResponseMessage(response.message());
        transaction.setResponseContentLength(responseBody.contentLength());
        if (responseBody.contentType() != null) {
            transaction.setResponseContentType(responseBody.contentType().toString());
        }
        transaction.setResponseHeaders(response.headers());
        transaction.setResponseBodyIsPlainText(!hasEncodedBody(response.headers()));
        // Responses with no body, such as HEAD replies, skip body capture.
        boolean hasResponseBody = okhttp3.internal.http.HttpHeaders.hasBody(response);
        if (hasResponseBody && transaction.responseBodyIsPlainText()) {
            BufferedSource source;
            // Up to maxBodyLength compressed bytes are buffered and cloned, so the caller's body
            // stays unread. If more were buffered, only the first maxBodyLength bytes are kept for
            // decompression.
            if (isGzipped(response.headers())) {
                long gzipMaxBytes = maxBodyLength;
                BufferedSource peek = response.body().source();
                peek.request(gzipMaxBytes);
                Buffer gzippedBuffer = peek.buffer().clone();
                if (gzippedBuffer.size() > gzipMaxBytes) {
                    Buffer gzipSizedBuffer = new Buffer();
                    gzipSizedBuffer.write(gzippedBuffer, gzipMaxBytes);
                    gzippedBuffer.clear();
                    gzippedBuffer = gzipSizedBuffer;
                }
                BufferedSource possiblyGzipped = ResponseBody.create(response.body().contentType(), gzippedBuffer.size(), gzippedBuffer)
                        .source();
                // Only a compressed copy below the cap is decompressed; otherwise the raw source
                // is read.
                if (possiblyGzipped.buffer().size() < maxBodyLength) {
                    source = maybeGunzip(possiblyGzipped, true);
                } else {
                    source = response.body().source(); // don't attempt to gunzip at all.
                }
            } else {
                source = response.body().source();
            }
            // Buffers the whole remaining body so the text check and the length see all of it.
            source.request(Long.MAX_VALUE);
            Buffer responseBuffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    updateTransaction(transaction, uri); // update and let original response pass through
                    return response;
                }
            }
            if (isPlainText(responseBuffer)) {
                // Reads from a clone because readString consumes its buffer, and the response must
                // stay readable downstream.
                transaction.setResponseBody(readBody(responseBuffer.clone(), charset));
            } else {
                transaction.setResponseBodyIsPlainText(false);
            }
            // The stored length is the buffered size, which is the decompressed size when the body
            // was gunzipped.
            transaction.setResponseContentLength(responseBuffer.size());
        }

        updateTransaction(transaction, uri);
        return response;
    }

    /**
     * Rewrites all columns of the row; the notification is refreshed only when at least one row
     * changed.
     */
    private int updateTransaction(HttpTransaction transaction, Uri uri) {
        final ContentValues cv =
                com.readystatesoftware.chuck.internal.data.LocalCupboard.getInstance().withEntity(HttpTransaction.class).toContentValues(transaction);
        ContentResolver cr = context.getContentResolver();
        int updated = cr.update(uri, cv, null, null);
        if (showNotification && updated > 0) {
            notifier.show(transaction);
        }
        return updated;
    }

    /**
     * Decodes at most 16 code points from the first 64 bytes. It fails on any non-whitespace
     * control character, such as U+0000, while newlines and tabs pass. An empty buffer counts as
     * plain text, and a UTF-8 sequence cut off by the 64-byte window counts as not.
     */
    private static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * Returns true for encodings other than identity or gzip, such as br. A missing header gives
     * false.
     */
    private static boolean hasEncodedBody(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null
                && !contentEncoding.equalsIgnoreCase("identity")
                && !contentEncoding.equalsIgnoreCase("gzip");
    }

    private static boolean isGzipped(Headers headers) {
        return "gzip".equalsIgnoreCase(headers.get("Content-Encoding"));
    }

    /**
     * Decodes at most maxBodyLength bytes. A 300000-byte body yields its first 250000 bytes plus
     * the truncation note, and a decoding EOF yields the placeholder text.
     */
    private String readBody(Buffer buffer, Charset charset) {
        String body = null;
        long bufferSize = buffer.size();
        long maxBytes = Math.min(bufferSize, maxBodyLength);
        try {
            body = buffer.readString(maxBytes, charset);
        } catch (EOFException e) {
            body = context.getString(R.string.chuck_body_unexpected_eof);
        }
        if (bufferSize > maxBodyLength) {
            body += context.getString(R.string.chuck_body_content_truncated);
        }
        return body;
    }

    /**
     * Wraps the source in a GzipSource only when isGzipped is set; otherwise it returns the same
     * source.
     */
    private static BufferedSource maybeGunzip(BufferedSource source, boolean isGzipped) {
        if (isGzipped) {
            GzipSource gzippedResponseBody = new GzipSource(source);
            return Okio.buffer(gzippedResponseBody);
        } else {
            return source;
        }
    }
}
