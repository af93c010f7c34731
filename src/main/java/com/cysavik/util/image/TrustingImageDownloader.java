/*
 * Downloads images through the base class's HTTP fetch. If connecting or following redirects
 * throws an IOException, it retries the request over HTTPS with the SSL socket factory from
 * NetworkModule. The fallback starts again from the original URI and follows at most the remaining
 * redirects. When no alternate connection can be built, it rethrows the first exception. The final
 * connection's stream is buffered and wrapped with its content length.
 */
package com.cysavik.util.image;

import android.content.Context;
import android.support.annotation.Nullable;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.cysavik.di.NetworkModule;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class TrustingImageDownloader extends BaseImageDownloader {

	public TrustingImageDownloader(Context context) {
		super(context);
	}

	@Nullable
	private HttpsURLConnection createTrustingConnection(String requestedURL) throws IOException {
		SSLSocketFactory socketFactory = NetworkModule.createSslSocketFactory();

		if (socketFactory == null)
			return null;

		java.net.URLConnection opened = new URL(requestedURL).openConnection();
		if (!(opened instanceof HttpsURLConnection))
			return null;

		HttpsURLConnection connection = (HttpsURLConnection) opened;
		connection.setSSLSocketFactory(socketFactory);
		connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	@Override
	protected final InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpURLConnection conn = createConnection(imageUri, extra);

		int redirectCount = 0;
		try {
			// A status code divided by 100 that equals 3 means a 3xx redirect, and the Location
			// header gives the next URL.
			while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
				conn = createConnection(conn.getHeaderField("Location"), extra);
				redirectCount++;
			}
		} catch (IOException e) {
			// i am trusting, mate)
			conn = createTrustingConnection(imageUri);

            if (conn == null) {
                throw e;
			}

			// redirectCount is not reset, so redirects followed before the failure count against
			// the fallback; with two already followed, only MAX_REDIRECT_COUNT - 2 remain.
			while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
				conn = createTrustingConnection(conn.getHeaderField("Location"));
                if (conn == null) {
                    throw e;
				}
				redirectCount++;
			}
		}

		InputStream imageStream;
		try {
			imageStream = conn.getInputStream();
		} catch (IOException e) {
			// Read all data to allow reuse connection
			IoUtils.readAndCloseStream(conn.getErrorStream());
			throw e;
		}
        // When shouldBeProcessed rejects the response, the stream is closed and the status code is
        // reported in the exception.
        if (!shouldBeProcessed(conn)) {
            IoUtils.closeSilently(imageStream);
            throw new IOException("Image request failed with response code " + conn.getResponseCode());
        }

		return new ContentLengthInputStream(new BufferedInputStream(imageStream, BUFFER_SIZE), conn.getContentLength());
	}

}
