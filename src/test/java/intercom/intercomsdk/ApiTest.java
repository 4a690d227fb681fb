package intercom.intercomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import intercom.intercomsdk.api.Engine;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.models.ConversationList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ApiTest extends SdkTestBase {

    private final List<Object> answers = new ArrayList<>();

    private <T> Response.Listener<T> answer() {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                answers.add(response);
            }
        };
    }

    private final Response.ErrorListener error = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            answers.add(error);
        }
    };

    @Test
    public void initializeStoresAKeyOfTheRightFormAndRefusesAWrongOne() throws Exception {
        assertEquals(stub.apiKey(), CredentialStore.getApiKey());
        assertEquals(stub.appId(), CredentialStore.getAppId());

        Intercom.initialize(app, "ios_sdk-" + stub.apiKey().substring(12), stub.appId());
        assertNull(CredentialStore.getApiKey());
        assertNull(CredentialStore.getAppId());
    }

    @Test
    public void sessionFetchesATokenRegistersTheUserAndStoresTheAppSettings() throws Exception {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("user_id", "alice");
        attributes.put("email", "alice@example.com");
        assertNull(beginSession(attributes));

        List<String> requests = stub.requests();
        assertTrue(requests.get(0).startsWith("POST /users"));
        assertTrue(requests.get(1).startsWith("POST /auth/tokens"));
        assertTrue(requests.get(2).startsWith("POST /users"));
        JSONObject user = stub.user("alice");
        assertEquals("alice@example.com", user.getString("email"));
        assertEquals(user.getString("id"), CredentialStore.getIntercomUserId());
        JSONObject device = user.getJSONObject("device_data");
        assertEquals("Android", device.getString("platform"));
        assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
        assertEquals(Build.MODEL, device.getString("device_model"));
        assertTrue(device.has("app_version"));
        assertEquals(CredentialStore.getDeviceId(), device.getString("device_id"));

        AppDetails details = AppDetails.getInstance();
        assertEquals("Shop", details.getName());
        assertEquals("#2E7D32", details.getBase_color());
        assertTrue(details.getFeatures().isInbound_messages(app));
        assertEquals(app.getString(R.string.intercomsdk_congratulations), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheSessionBegunAgainOnce() throws Exception {
        beginSessionFor("alice");
        CredentialStore.setAccessToken("expired");
        int sent = stub.requests().size();
        engine().getConversations(false, this.<ConversationList>answer(), error);
        await(() -> answers.size() == 1);
        List<String> renewal = stub.requests().subList(sent, stub.requests().size());
        assertTrue(renewal.indexOf("POST /users") > renewal.indexOf("POST /auth/tokens"));

        // The server keeps refusing the new tokens: the retries end, and the list is still answered.
        stub.setTokensExpire(true);
        CredentialStore.setAccessToken("expired");
        sent = stub.requests().size();
        engine().getConversations(false, this.<ConversationList>answer(), error);
        await(() -> answers.size() == 2);
        settle();
        List<String> retries = stub.requests().subList(sent, stub.requests().size());
        assertEquals(2, Collections.frequency(retries, "POST /auth/tokens"));
        assertEquals(2, Collections.frequency(retries, "POST /users"));
    }

    @Test
    public void anonymousSessionRegistersTheDeviceIdEveryTime() throws Exception {
        assertNull(beginSession(null));
        CredentialStore.clearSessionCredentials();
        assertNull(beginSession(null));

        JSONObject user = stub.user(CredentialStore.getDeviceId());
        assertNotNull(user);
        assertEquals(user.getString("id"), CredentialStore.getIntercomUserId());
    }

    @Test
    public void secureModeSendsItsHmacAndAWrongOneIsRefused() throws Exception {
        CredentialStore.enableSecureMode("user_id=alice", stub.hmac("user_id=alice"));
        assertNull(beginSession(null));

        CredentialStore.clearSessionCredentials();
        CredentialStore.enableSecureMode("user_id=alice", stub.hmac("user_id=mallory"));
        assertNotNull(beginSession(null));
        assertFalse(CredentialStore.doesSessionExist());
    }

    @Test
    public void updateUserSendsNewAttributesAndNullSendsNothing() throws Exception {
        beginSessionFor("alice");
        int sent = stub.requests().size();
        engine().updateUser(null, false, false, answer(), error);
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("name", "Alice Liddell");
        engine().updateUser(attributes, false, false, answer(), error);

        await(() -> answers.size() == 1);
        assertEquals(sent + 1, stub.requests().size());
        assertEquals("Alice Liddell", stub.user("alice").getJSONObject("attributes").getString("name"));
    }

    @Test
    public void logEventKeepsEventsWithAndWithoutMetadata() throws Exception {
        beginSessionFor("alice");
        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("plan", "gold");
        engine().logEvent("upgraded", metadata);
        engine().logEvent("opened", null);

        JSONArray events = stub.user("alice").getJSONArray("events");
        await(() -> events.length() == 2);
        JSONObject upgraded = events.getJSONObject(0).getString("event_name").equals("upgraded") ? events.getJSONObject(0) : events.getJSONObject(1);
        JSONObject opened = upgraded == events.getJSONObject(0) ? events.getJSONObject(1) : events.getJSONObject(0);
        assertEquals("gold", upgraded.getJSONObject("metadata").getString("plan"));
        assertTrue(opened.isNull("metadata"));
    }

    @Test
    public void setPushKeySendsTheTokenInDeviceData() throws Exception {
        beginSessionFor("alice");
        engine().setPushKey("push-token-1", answer(), error);

        await(() -> answers.size() == 1);
        assertEquals("push-token-1", stub.user("alice").getJSONObject("device_data").getString("device_token"));
    }

    @Test
    public void clearSessionKeepsTheKeysAndClearCredentialsDropsThem() throws Exception {
        CredentialStore.enableSecureMode("user_id=alice", stub.hmac("user_id=alice"));
        beginSessionFor("alice");
        String deviceId = CredentialStore.getDeviceId();

        CredentialStore.clearSessionCredentials();
        assertFalse(CredentialStore.doesSessionExist());
        assertFalse(CredentialStore.isHMACAvailable());
        assertEquals(stub.apiKey(), CredentialStore.getApiKey());
        assertEquals(deviceId, CredentialStore.getDeviceId());

        CredentialStore.enableSecureMode("user_id=alice", stub.hmac("user_id=alice"));
        CredentialStore.clearCredentials();
        assertFalse(CredentialStore.isHMACAvailable());
        assertNull(CredentialStore.getApiKey());
        assertNull(CredentialStore.getAppId());
    }

    @Test
    public void videosComeFromTheirHostsAndUnknownOnesFail() throws Exception {
        engine().getVimeoVideo("76979871", this.<JSONArray>answer(), error);
        await(() -> answers.size() == 1);
        assertEquals("Product tour", ((JSONArray) answers.get(0)).getJSONObject(0).getString("title"));
        engine().getVimeoVideo("1", this.<JSONArray>answer(), error);
        await(() -> answers.size() == 2);
        assertEquals(404, ((VolleyError) answers.get(1)).networkResponse.statusCode);

        engine().getWistiaVideo("j38ihh83m5", this.<JSONObject>answer(), error);
        await(() -> answers.size() == 3);
        assertEquals("Getting started", ((JSONObject) answers.get(2)).getString("title"));
        engine().getWistiaVideo("nope", this.<JSONObject>answer(), error);
        await(() -> answers.size() == 4);
        assertTrue(answers.get(3) instanceof VolleyError);

        engine().hitTrackingUrl("http://tracking.test/open?message=7");
        await(() -> stub.requests().contains("GET http://tracking.test/open?message=7"));
    }

    @Test
    public void cancelPendingRequestsStopsAQueuedConversationsRequest() throws Exception {
        beginSessionFor("alice");
        engine().getConversations(false, this.<ConversationList>answer(), error);
        engine().cancelPendingRequests(Engine.CANCELLABLE_TAG);
        engine().getVimeoVideo("76979871", this.<JSONArray>answer(), error);

        await(() -> answers.size() == 1);
        settle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0) instanceof JSONArray);
    }
}
