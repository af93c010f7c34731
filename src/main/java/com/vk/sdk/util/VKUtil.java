/*
 * Gathers stand-alone static helpers used by the SDK's API code. They parse query strings,
 * hex-encode MD5 digests and fingerprint a package's signing certificates. paramsFrom wraps
 * mapFrom to turn alternating key/value arguments into VKParameters. The rest query the
 * PackageManager for installed packages, intent handlers and the app label.
 */
package com.vk.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.support.annotation.Nullable;

import com.vk.sdk.api.VKParameters;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All utility methods for api in one place
 */
public class VKUtil {

    /**
     * Query parser
     *
     * @param query query string
     * @return key-value parameters from query string
     */
    @Nullable
    public static Map<String, String> explodeQueryString(@Nullable String query) {
        if (query == null) {
            return null;
        }
        // Values are not URL-decoded. "a=1&b" gives {a=1, b=""}. "a=x=y" keeps only "x", and a
        // repeated key keeps its last value.
        String[] pairs = query.split("&");
        Map<String, String> result = new HashMap<>(pairs.length);
        for (String pair : pairs) {
            String[] current = pair.split("=");
            result.put(current[0], current.length > 1 ? current[1] : "");
        }
        return result;
    }

    /**
     * MD5 hashing
     *
     * @param input String for calculation
     * @return md5 hash of string
     */
    public static String md5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Bytes come from the platform default charset, so non-ASCII input depends on it.
            messageDigest.update(input.getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aByte : bytes) {
                String toAppend = Integer.toHexString(0xFF & aByte);
                // Pads each byte to two lowercase hex digits, e.g. 0x0A becomes "0a", giving 32
                // characters for the 16-byte digest.
                while (toAppend.length() < 2) {
                    toAppend = "0" + toAppend;
                }
                hexString.append(toAppend);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // Returns an empty string if the runtime lacks MD5.
            return "";
        }
    }

    /**
     * Extracts certificate fingerprints from package.
     *
     * @param context     context
     * @param packageName package
     * @return array of certificate fingerprints or null
     */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        try {
            if (context == null || context.getPackageManager() == null)
                return null;
            // An unknown package, a missing signature array or any digest failure ends in the
            // catch and returns null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            assert packageInfo.signatures != null;
            String[] signatures = new String[packageInfo.signatures.length];
            int i = 0;
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                BigInteger bi = new BigInteger(1, digest);
                // The width is twice the digest length. A 20-byte SHA digest gives "%040X", 40
                // uppercase hex digits with leading zeros kept, since BigInteger(1, …) is
                // non-negative.
                signatures[i++] = String.format("%0" + (digest.length << 1) + "X", bi);
            }
            return signatures;
        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Build map for api request
     *
     * @param params list with structure {key, value, key, value, ....}
     */
    private static Map<String, Object> mapFrom(Object... params) {
        // Reads pairs in order and ignores a trailing unpaired element. It skips pairs with a null
        // key or value and pairs whose key is not a String. ("a",1,"b",null,5,"x","c") yields
        // {a=1}. A repeated key takes the later value but keeps its first position.
        Map<String, Object> result = new LinkedHashMap<>(params.length / 2);
        for (int i = 0; i < params.length - 1; i += 2) {
            if (params[i] != null && params[i + 1] != null) {
                if (params[i] instanceof String) {
                    result.put((String) params[i], params[i + 1]);
                }
            }
        }
        return result;
    }

    /**
     * Creates {@link com.vk.sdk.api.VKParameters} by list with structure {key, vlaue, key, value, ....}
     *
     * @param params list of parameters with key, value structure
     * @return VKParameter with parameters defined in argument
     */
    public static VKParameters paramsFrom(Object... params) {
        return new VKParameters(mapFrom(params));
    }

    /**
     * Check installed package
     *
     * @return true if package installed
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            assert pm != null;
            // Only NameNotFoundException maps to false; other failures propagate.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {
        PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(action);
        assert pm != null;
        final List<ResolveInfo> list =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity handles the action under MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }

    public static String getApplicationName(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            assert applicationContext != null;
            PackageManager packageManager = applicationContext.getPackageManager();
            assert packageManager != null;
            ApplicationInfo applicationInfo = null;
            // Looks up this app's own package. A missing info gives "(unknown)", and any exception
            // gives null.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        } catch (Exception e) {
            return null;
        }
    }
}
