/*
 * Drives the library from system properties: it plants optional manifest meta-data, configures a
 * client, resolves its credentials, stores the HN id, then signs a request and prints its headers
 * without sending it. The meta-data must be planted before hasManifestMetadata runs, and that call
 * must succeed before addHeader uses mApiKey and mHmac.
 */
package com.dalsanex.hcnxbase;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A client of the library, run on Robolectric's application context:
 * mvn -q test -Dtest=Example -Dapi_key=... -Dhmac=... (see README.md for every input).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static class Client extends HCNXBase {
        Client(Context context) {
            super(context);
        }
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Either property alone is enough, and the missing one is stored as a null value.
        if (System.getProperty("meta_api_key") != null || System.getProperty("meta_hmac") != null) {
            Bundle metaData = new Bundle();
            metaData.putString("com.dalsanex.highnotif.api_key", System.getProperty("meta_api_key"));
            metaData.putString("com.dalsanex.highnotif.hmac", System.getProperty("meta_hmac"));
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .applicationInfo.metaData = metaData;
        }

        Client client = new Client(context);
        // configure is called even if only one of the two is set, and null is passed for the
        // other.
        if (System.getProperty("api_key") != null || System.getProperty("hmac") != null) {
            client.configure(System.getProperty("api_key"), System.getProperty("hmac"));
        }
        if (System.getProperty("consumer_id") != null) {
            client.setConsumerId(System.getProperty("consumer_id"));
        }
        if (System.getProperty("log") != null) {
            client.showLog(Boolean.parseBoolean(System.getProperty("log")));
        }

        // Fills mApiKey and mHmac, preferring configured values over meta-data; false means one is
        // missing, so signing is skipped.
        boolean ok = client.hasManifestMetadata();
        System.out.println("hasManifestMetadata: " + ok + ", api key: " + client.mApiKey + ", hmac key: " + client.mHmac);
        if (!ok) {
            return;
        }

        if (System.getProperty("hn_id") != null) {
            HCNXBase.storeHnId(context, System.getProperty("hn_id"));
        }
        System.out.println("HN id: " + HCNXBase.getHnId(context));

        HNHttpRequest request = new HNHttpRequest("http://localhost:8080/x", "POST");
        // Without a manage property, parseBoolean gives false, so sub_codes go out as
        // channels_codes, unsub_codes are ignored and null values are left out of the signature.
        client.addHeader(context, "Example", client.mApiKey, client.mConsumerId, client.mHmac, request,
                System.getProperty("sub_codes"), System.getProperty("unsub_codes"), System.getProperty("device_token"),
                Boolean.parseBoolean(System.getProperty("manage")));
        // Only the first value of each header is printed.
        for (Map.Entry<String, List<String>> header : request.getConnection().getRequestProperties().entrySet()) {
            System.out.println(header.getKey() + ": " + header.getValue().get(0));
        }
    }
}
