package com.dalsanex.hcnxbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HCNXBaseTest {
    // The fixed headers in the order that addHeader signs them.
    private static final String[] SIGNED_HEADERS = {"X-App-Api-Key", "X-App-Build", "X-App-Consumer-Id",
            "X-App-Platform", "X-App-Platform-Language", "X-App-Platform-Version", "X-App-Version",
            "X-Device-Dpi", "X-Device-Id", "X-Device-Manufacturor", "X-Device-Model", "X-Device-Resolution"};

    static class Client extends HCNXBase {
        Client(Context context) {
            super(context);
        }
    }

    private Context context;
    private Client client;
    private HNHttpRequest request;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        client = new Client(context);
        request = new HNHttpRequest("http://localhost:8080/x", "POST");
    }

    private void setMetaData(String apiKey, String hmac) {
        Bundle metaData = new Bundle();
        metaData.putString("com.dalsanex.highnotif.api_key", apiKey);
        metaData.putString("com.dalsanex.highnotif.hmac", hmac);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private String header(String name) {
        return request.getConnection().getRequestProperty(name);
    }

    // The fixed headers as the request carries them, then the given "key=value" pairs.
    private String signedString(String... params) {
        StringBuilder expected = new StringBuilder();
        for (String name : SIGNED_HEADERS) {
            expected.append(expected.length() == 0 ? "" : "&").append(name).append('=').append(header(name));
        }
        for (String param : params) {
            expected.append('&').append(param);
        }
        return expected.toString();
    }

    private String logsOf(int type) {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == type) {
                logs.append(item.msg).append('\n');
            }
        }
        return logs.toString();
    }

    @Test
    public void credentialsComeFromMetaDataWhenNotConfigured() {
        setMetaData("metaKey", "metaHmac");
        assertTrue(client.hasManifestMetadata());
        assertEquals("metaKey", client.mApiKey);
        assertEquals("metaHmac", client.mHmac);
    }

    @Test
    public void configuredCredentialsWinOverMetaData() {
        setMetaData("metaKey", "metaHmac");
        client.configure("key", "secret");
        assertTrue(client.hasManifestMetadata());
        assertEquals("key", client.mApiKey);
        assertEquals("secret", client.mHmac);
    }

    @Test
    public void missingCredentialsGiveFalseWithTheirMessage() {
        assertFalse(client.hasManifestMetadata());
        assertTrue(logsOf(Log.ERROR).contains("You must add \"com.dalsanex.highnotif.api_key\" meta-data"));

        ShadowLog.clear();
        setMetaData(null, null);
        client.configure("key", null);
        assertFalse(client.hasManifestMetadata());
        assertTrue(logsOf(Log.ERROR).contains("You must add \"com.dalsanex.highnotif.hmac\" meta-data"));
    }

    @Test
    public void addHeaderSignsFixedHeadersThenParamsSortedByKey() {
        client.setConsumerId("42");
        HashMap<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        client.addHeader(context, "T", "key", client.mConsumerId, "secret", request, params);

        assertEquals("key", header("X-App-Api-Key"));
        assertEquals("42", header("X-App-Consumer-Id"));
        assertEquals("android", header("X-App-Platform"));
        assertEquals("json", header("Accept"));
        assertEquals(HCNXBase.hmacDigest(signedString("a=1", "b=2"), "secret", "HmacSHA1"), header("hmac"));
    }

    @Test
    public void paramNamedLikeHeaderReplacesItsValueInPlace() {
        HashMap<String, String> params = new HashMap<>();
        params.put("X-App-Build", "99");
        client.addHeader(context, "T", "key", "0", "secret", request, params);

        String expected = signedString().replace("X-App-Build=" + header("X-App-Build"), "X-App-Build=99");
        assertEquals(HCNXBase.hmacDigest(expected, "secret", "HmacSHA1"), header("hmac"));
    }

    @Test
    public void hmacDigestIsZeroPaddedHexAndNullForUnknownAlgorithm() {
        // RFC 2202 HMAC-SHA1 test case 1: its digest holds the bytes 0x05 and 0x00.
        String key = new String(new char[20]).replace('\0', '\u000b');
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", HCNXBase.hmacDigest("Hi There", key, "HmacSHA1"));
        assertNull(HCNXBase.hmacDigest("Hi There", key, "HmacNone"));
    }

    @Test
    public void manageSendsSubUnsubCodesAndDeviceToken() {
        client.addHeader(context, "T", "key", "0", "secret", request, "s1", "u1", "t1", true);
        assertEquals(HCNXBase.hmacDigest(signedString("device_token=t1", "sub_codes=s1", "unsub_codes=u1"),
                "secret", "HmacSHA1"), header("hmac"));
    }

    @Test
    public void subscribeSendsChannelCodesIgnoresUnsubCodesAndLeavesOutNulls() {
        client.addHeader(context, "T", "key", "0", "secret", request, "s1", "u1", "t1", false);
        assertEquals(HCNXBase.hmacDigest(signedString("channels_codes=s1", "device_token=t1"),
                "secret", "HmacSHA1"), header("hmac"));

        request = new HNHttpRequest("http://localhost:8080/x", "POST");
        client.addHeader(context, "T", "key", "0", "secret", request, null, "u1", null, false);
        assertEquals(HCNXBase.hmacDigest(signedString(), "secret", "HmacSHA1"), header("hmac"));
    }

    @Test
    public void hnIdIsStoredAndReadBack() {
        HCNXBase.storeHnId(context, "hn-1");
        assertEquals("hn-1", HCNXBase.getHnId(context));
        assertEquals("hn-1", context.getSharedPreferences("HCNXBase", Context.MODE_PRIVATE).getString("hn_id", null));
    }

    @Test
    public void hnIdIsNullWhenNoneOrEmpty() {
        assertNull(HCNXBase.getHnId(context));
        HCNXBase.storeHnId(context, "");
        assertNull(HCNXBase.getHnId(context));
    }

    @Test
    public void debugLinesShowOnlyAfterShowLog() {
        client.Log("T", "quiet");
        client.addHeader(context, "T", "key", "0", "secret", request, new HashMap<String, String>());
        assertEquals("", logsOf(Log.DEBUG));

        client.showLog(true);
        assertTrue(client.isLogging());
        client.Log("T", "loud");
        request = new HNHttpRequest("http://localhost:8080/x", "POST");
        client.addHeader(context, "T", "key", "0", "secret", request, new HashMap<String, String>());
        assertEquals("loud\nString to hmac " + signedString() + "\nhmac string " + header("hmac") + "\n",
                logsOf(Log.DEBUG));
    }
}
