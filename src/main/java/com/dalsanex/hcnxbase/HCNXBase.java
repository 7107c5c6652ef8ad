/*
 * Holds the shared setup for a client of a remote HTTP service: an API key, an HMAC secret and a
 * consumer id, with the two keys read from the app manifest's meta-data when they were not set in
 * code. An HN id is saved in and read from private shared preferences. Subclasses build an
 * HNHttpRequest and call addHeader, which adds app and device headers plus an "hmac" header. That
 * header is an HmacSHA1 hex digest of the headers and the sorted request parameters, joined as
 * key=value pairs with "&". mApiKey and mHmac must be filled by configure or hasManifestMetadata
 * before a request is signed with them.
 */
package com.dalsanex.hcnxbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract, so only subclasses are built; they get the protected constructor, the manifest check
 * and both addHeader overloads.
 */
public abstract class HCNXBase {
    // Keys
    private static final String KEY_HEADER_API_KEY = "X-App-Api-Key";
    /**
     * Each of these names becomes a request header and also the left side of a key=value pair in
     * the signed string, so renaming one changes every signature.
     */
    private static final String KEY_PLATFORM = "X-App-Platform";
    private static final String VALUE_PLATFORM = "android";
    private static final String KEY_PLATFORM_VERSION = "X-App-Platform-Version";
    private static final String KEY_PLATFORM_LANGUAGE = "X-App-Platform-Language";
    private static final String KEY_VERSION = "X-App-Version";
    private static final String KEY_BUILD = "X-App-Build";
    private static final String KEY_CONSUMER_ID = "X-App-Consumer-Id";
    private static final String KEY_DEVICE_ID = "X-Device-Id";
    private static final String KEY_DEVICE_MODEL = "X-Device-Model";
    private static final String KEY_DEVICE_MANUFACTURER = "X-Device-Manufacturor";
    private static final String KEY_DEVICE_RESOLUTION = "X-Device-Resolution";
    private static final String KEY_DEVICE_DPI = "X-Device-Dpi";
    /**
     * Sent as a header of its own, after the string is built, so the digest never covers itself.
     */
    private static final String KEY_HMAC = "hmac";

    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * The only preference key read or written in this class; getHnId and storeHnId both use it.
     */
    private static final String PROPERTY_HN_ID = "hn_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

   // application context
    protected Context mContext;

    // store logging preference
    protected boolean mShowLog = false;

    // apiKey
    protected String   mApiKey;

    // HMAC
    protected String   mHmac;

    // ConsumerId
    protected String   mConsumerId = "0";

    /**
     * Signs msg with keyString using the named Mac algorithm and returns lowercase hex, two
     * characters per byte; HmacSHA1 yields 20 bytes, so 40 characters.
     */
    protected static String hmacDigest(String msg, String keyString, String algo) {
        String digest = null;
        try {
            // The key is taken from the secret's UTF-8 bytes, while the message below uses ASCII
            // bytes, so a non-ASCII character in a header value is not signed as its UTF-8 form.
            SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF-8"), algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(key);

            byte[] bytes = mac.doFinal(msg.getBytes("ASCII"));

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 becomes 255 and
                // "ff"; a byte of 10 gives "a", which the next lines pad to "0a".
                String hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 1) {
                    hash.append('0');
                }
                hash.append(hex);
            }
            digest = hash.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        // Stays null when the charset, key or algorithm fails, since all three exceptions are
        // swallowed.
        return digest;
    }

    /**
     * Returns the HN Id from shared preference stored 
     * @param context
     * @return HN Id, or null if none is stored
     */
    public static String getHnId(Context context) {
        // Reads the same private preferences file that storeHnId writes.
        final SharedPreferences prefs = getGCMPreferences(context);
        String hnId = prefs.getString(PROPERTY_HN_ID, "");
        // A missing entry and an empty stored string both come back as null.
        if (hnId.isEmpty()) {
            return null;
        }
       
        return hnId;
    }
  
    /**
     * Stores the HN Id in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param hnId HN Id
     */
    protected static void storeHnId(Context context, String hnId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_HN_ID, hnId);
        // commit writes synchronously, so a getHnId call made right after sees the new value.
        editor.commit();
    }
    
    private static SharedPreferences getGCMPreferences(Context context) {
        // The file is named after this class's simple name, "HCNXBase", not after any subclass.
        return context.getSharedPreferences(HCNXBase.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    // Constructor
    protected HCNXBase(Context context) {
        // Keeps the application context instead of the caller's, so an Activity passed in is not
        // held for the life of this object.
        mContext = context.getApplicationContext();
    }

    /**
     * HighNotif Initialization
     */
    public void configure(String apiKey, String hmac) {
        // Values set here take priority, because hasManifestMetadata reads the manifest only for
        // fields that are still null.
        this.mApiKey = apiKey;
        this.mHmac = hmac;
    }

    public void showLog(boolean enable) {
        this.mShowLog = enable;
    }

    public boolean isLogging() {
        return this.mShowLog;
    }

    /**
     * Writes at debug level only after showLog(true); other log calls in this class use Log.e or
     * check mShowLog themselves.
     */
    public void Log(String TAG, String log) {
        if (this.mShowLog) {
            Log.d(TAG, log);
        }
    }

    /**
     * Scan metadata to find HighNotif apiKey and hmac key
     *
     * @return true if manifest meta-data are ok; returns false otherwise
     */
    protected boolean hasManifestMetadata() {
        try {
            // Looks up the manifest only when configure did not set a key.
            if(mApiKey == null) {
                try {
                    ApplicationInfo ai = mContext.getPackageManager().
                            getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                    // If the app has no meta-data at all, metaData is null and the
                    // NullPointerException is caught and logged below.
                    Bundle bundle = ai.metaData;
                    mApiKey = bundle.getString("com.dalsanex.highnotif.api_key");
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("HCNX", "Failed to load meta-data, NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e("HCNX", "Failed to load meta-data, NullPointer: " + e.getMessage());
                }
                // Either failed lookup or an absent entry leaves the key null and ends here.
                if (mApiKey == null) {
                    throw new IllegalArgumentException("You must add \"com.dalsanex.highnotif.api_key\" meta-data on your manifest : \n" +
                            "   <meta-data\n" +
                            "            android:name=\"com.dalsanex.highnotif.api_key\"\n" +
                            "            android:value=\"your apiKey\" />");
                }
            }
            // Same lookup for the secret, done only after the API key was found.
            if(mHmac == null) {
                try {
                    ApplicationInfo ai = mContext.getPackageManager().
                            getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

                    Bundle bundle = ai.metaData;
                    mHmac = bundle.getString("com.dalsanex.highnotif.hmac");
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("HCNX", "Failed to load meta-data, NameNotFound: " + e.getMessage());
                } catch (NullPointerException e) {
                    Log.e("HCNX", "Failed to load meta-data, NullPointer: " + e.getMessage());
                }
                if (mHmac == null) {
                    throw new IllegalArgumentException("You must add \"com.dalsanex.highnotif.hmac\" meta-data on your manifest : \n" +
                            "   <meta-data\n" +
                            "            android:name=\"com.dalsanex.highnotif.hmac\"\n" +
                            "            android:value=\"your hmac\" />");
                }
            }
        } catch (IllegalArgumentException e) {
            // The outer catch turns each missing-key exception into a logged error and a false
            // result rather than letting it reach the caller.
            Log.e("HCNX", e.getMessage());
            return false;
        }

        // Return true by default
        return true;
    }

    protected void addHeader(Context context, String TAG, String apikey, String consumerid, String hmac, HNHttpRequest httpRequest, String subCodes, String unsubCodes, String deviceToken, Boolean isManage) {
        HashMap<String, String> params = new HashMap<>();
        // In manage mode the keys are device_token, sub_codes and unsub_codes; otherwise subCodes
        // is sent as channels_codes and unsubCodes is ignored. A null argument leaves its key out.
        if (isManage) {
            if (deviceToken != null) {
                params.put("device_token", deviceToken);
            }
            if (subCodes != null) {
                params.put("sub_codes", subCodes);
            }
            if (unsubCodes != null) {
                params.put("unsub_codes", unsubCodes);
            }
        } else {
            if (subCodes != null) {
                params.put("channels_codes", subCodes);
            }
            if (deviceToken != null) {
                params.put("device_token", deviceToken);
            }
        }

        // The second overload does the header building and signing with the map built here.
        addHeader(context, TAG, apikey, consumerid, hmac, httpRequest, params);
    }

    protected void addHeader(Context context, String TAG, String apikey, String consumerid, String hmac, HNHttpRequest httpRequest, HashMap<String, String>parameters){
        try {
            // Version name and version code come from this package's PackageInfo; if the lookup
            // fails, the catch below only prints the trace and no headers are added.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            int build = pInfo.versionCode;

            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Resolution is sent height first, e.g. a 1080-wide, 1920-tall display gives
            // "1920x1080".
            int width = display.getWidth();
            int height = display.getHeight();
            int dpi = context.getResources().getDisplayMetrics().densityDpi;
            LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
            headers.put(KEY_HEADER_API_KEY, apikey);
            headers.put(KEY_BUILD, Integer.toString(build));
            headers.put(KEY_CONSUMER_ID, consumerid);
            headers.put(KEY_PLATFORM, VALUE_PLATFORM);
            headers.put(KEY_PLATFORM_LANGUAGE, Locale.getDefault().getLanguage());
            headers.put(KEY_PLATFORM_VERSION, Build.VERSION.RELEASE);
            headers.put(KEY_VERSION, version);
            headers.put(KEY_DEVICE_DPI, ""+ dpi);
            headers.put(KEY_DEVICE_ID, android_id);
            headers.put(KEY_DEVICE_MANUFACTURER, Build.MANUFACTURER);
            headers.put(KEY_DEVICE_MODEL, Build.MODEL);
            headers.put(KEY_DEVICE_RESOLUTION, height + "x" + width);

            // Passes the same map that the parameters are added to below.
            httpRequest.headers(headers);
            // Added straight to the request and not to the map, so Accept is not part of the
            // signed string.
            httpRequest.header("Accept", "json");

            // Parameters are appended in key order so the signed string is deterministic
            List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(parameters.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            for (Map.Entry<String, String> entry : entries) {
                // Parameters follow the twelve headers in insertion order; a parameter whose key
                // equals a header name replaces that value but keeps the header's position.
                headers.put(entry.getKey(), entry.getValue());
            }
            // Builds e.g. "X-App-Api-Key=k&X-App-Build=3&...&channels_codes=a&device_token=t",
            // with no URL encoding.
            String concat = "";
            for (String key: headers.keySet()) {
                if (!concat.isEmpty()) {
                    concat += "&";
                }
                concat += key + "=" + headers.get(key);
            }

            if (mShowLog) {
                Log.d(TAG, "String to hmac " + concat);
                // The digest is computed once here for the log and again below for the header;
                // both calls get the same input.
                Log.d(TAG, "hmac string " + hmacDigest(concat, hmac, "HmacSHA1").toLowerCase());
            }
            // toLowerCase has no effect on the hex, which Integer.toHexString already writes in
            // lowercase.
            httpRequest.header(KEY_HMAC, hmacDigest(concat, hmac, "HmacSHA1").toLowerCase());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the default "0".
     */
    public void setConsumerId(String consumerId) {
        this.mConsumerId = consumerId;
    }
}
