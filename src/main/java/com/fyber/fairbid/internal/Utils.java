/*
 * Device, package and data helpers. An instance keeps the application context from load for its
 * error logging, while the static methods query the package manager, connectivity, telephony,
 * build properties and display metrics, and convert JSON, URL parameters and digests. Most static
 * helpers turn a lookup failure into a fallback value (null, false, -1 or the default locale's
 * country) rather than throwing.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Utils {

    private Context context;

    /**
     * Keeps the application context of the host app.
     */
    public void load(Context context) {
        // Stores the application context rather than the passed one, so a passed activity is not
        // kept. sendFatalErrorAnalyticsEvent omits the package name until this runs.
        this.context = context.getApplicationContext();
    }

    /**
     * True only if every permission is granted to the app's package.
     */
    public boolean packageHasPermissions(Context context, ArrayList<String> permissions) {
        PackageManager packageManager = context.getPackageManager();
        // An empty list returns true, and the first missing permission ends the loop with false.
        for (String permission : permissions) {
            if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isRunningOnAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void sendFatalErrorAnalyticsEvent(Throwable throwable) {
        Logger.error("Fatal error" + (context != null ? " in " + context.getPackageName() : ""), throwable);
    }

    public boolean isEmulator() {
        // A single match among the fingerprint, model and product checks is enough to count as an
        // emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean activityExistsInPackage(Context context, Class<?> activityClass) {
        return activityExistsInPackage(context, activityClass.getName());
    }

    /**
     * True if the activity is declared in the app's manifest.
     */
    public static boolean activityExistsInPackage(Context context, String activityClassName) {
        try {
            // getActivityInfo throws NameNotFoundException when the component is not declared in
            // the manifest, which leads to the false branch.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClassName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean classExists(String className) {
        try {
            // Class.forName also initializes the class, so its static initializers run here.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            // Also reached for LinkageError, so a class that is present but fails to link or
            // initialize counts as absent.
            return false;
        }
    }

    /**
     * The active network's type name in lower case ("wifi", "mobile", ...), or null when there is
     * no active network or it may not be read.
     */
    @Nullable
    public static String getConnectionType(Context context) {
        try {
            // Each step can yield null (no service, no active network, no type name), and each
            // null short-circuits to a null result.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
            String typeName = networkInfo == null ? null : networkInfo.getTypeName();
            // Type names such as "WIFI" become "wifi", and Locale.ENGLISH avoids locale-specific
            // case rules.
            return typeName == null ? null : typeName.toLowerCase(Locale.ENGLISH);
        } catch (SecurityException e) {
            // The connectivity service throws this when the app lacks ACCESS_NETWORK_STATE, one of
            // the REQUIRED_PERMISSIONS.
            Logger.debug("Utils - connection type not available: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null object gives an empty map.
     */
    public static Map<String, Object> createMapFromJsonObject(@Nullable JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt keeps values as they are, so nested objects and arrays stay JSONObject or
                // JSONArray, and a JSON null stays JSONObject.NULL instead of becoming Java null.
                map.put(key, jsonObject.opt(key));
            }
        }
        return map;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 48 dp at density 2.0 gives 96, and 5 dp at density 1.5
        // gives 7.5, which rounds to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Hex digest of the string's UTF-8 bytes, or null if the algorithm is not available.
     */
    public static String generateDigestForString(String input, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] hash = digest.digest(input.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // "%02x" formats a Byte as unsigned and zero-padded, so -1 becomes "ff" and 10
                // becomes "0a". A 32-byte SHA-256 digest therefore gives 64 characters.
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.error("Utils - digest algorithm not available: " + algorithm, e);
            return null;
        }
    }

    public static String generateSignature(String input) {
        // Returns null if SHA-256 is unavailable, as generateDigestForString does for any
        // algorithm.
        return generateDigestForString(input, "SHA-256");
    }

    /**
     * No advertising-id service is bundled, so there is no live advertising data.
     */
    @Nullable
    public static AdvertisingData getAdvertisingData(Context context) {
        return null;
    }

    /**
     * The SIM or network country, falling back to the default locale's country.
     */
    public static String getCountryIso(@Nullable Context context) {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String countryIso = telephonyManager.getSimCountryIso();
                if (TextUtils.isEmpty(countryIso)) {
                    // An empty SIM country falls back to the country of the registered network.
                    countryIso = telephonyManager.getNetworkCountryIso();
                }
                if (!TextUtils.isEmpty(countryIso)) {
                    // Telephony country codes come in lower case, so "de" becomes "DE" to match
                    // the locale fallback.
                    return countryIso.toUpperCase(Locale.ENGLISH);
                }
            }
        }
        // Reached with a null context, with no telephony service, or with no country from either
        // source. The default locale's country may itself be empty.
        return Locale.getDefault().getCountry();
    }

    public static JSONObject getJSONEntryOrEmpty(JSONObject jsonObject, String key) {
        JSONObject entry = jsonObject.optJSONObject(key);
        // A missing key and a non-object value both give a fresh empty object, so callers can read
        // from the result without a null check.
        return entry != null ? entry : new JSONObject();
    }

    /**
     * "key=value" pairs joined with '&', URL-encoded.
     */
    public static String getMapAsUrlParams(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Adds a separator before every pair except the first. Pair order follows the map's
            // iteration order.
            if (builder.length() > 0) {
                builder.append('&');
            }
            // URLEncoder uses form encoding, so {"a b": "x&y"} becomes "a+b=x%26y", and a null
            // value gives "k=".
            builder.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
        }
        return builder.toString();
    }

    private static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The application meta-data value for the key as a string, or null if absent.
     */
    @Nullable
    public static String getMetaDataValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                // String.valueOf turns non-string meta-data, such as an integer 5, into "5".
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("Utils - package not found while reading meta-data " + key);
        }
        return null;
    }

    public static float getScreenDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen width in pixels.
     */
    public static float getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are compared, so large and extra-large layouts count
        // as tablets and small or normal ones do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A non-numeric id gives -1.
     */
    public static int parseId(String id) {
        try {
            // "42" gives 42, while "abc", "" and null all throw NumberFormatException and give -1,
            // the same result a literal "-1" yields.
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String safeJsonPrettyPrint(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return "null";
        }
        try {
            // Indents by two spaces, and if pretty printing throws, the compact form is returned
            // instead.
            return jsonObject.toString(2);
        } catch (JSONException e) {
            return jsonObject.toString();
        }
    }

    public static class AdvertisingData {
        public final String advertisingId;
        public final boolean limitAdTracking;

        public AdvertisingData(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * The current-time source, so time can be replaced where it is passed on.
     */
    public static class ClockHelper {
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
}
