package intercom.intercomsdk.credentialstore;

import android.content.Context;
import android.content.SharedPreferences;

import intercom.intercomsdk.presentation.PresentationManager;

import java.util.Map;

/**
 * Credential storage class which handles storing all persistent user data, authentication credentials, etc.
 */
public class CredentialStore {
    /**
     * All state is static and shared by every caller. Each accessor dereferences intercomContext,
     * so setContext must run before any other method. INTERCOM_SDK_PREFS holds the keys and
     * session values; INTERCOM_SDK_DATA holds the device id and the secure-mode pair.
     */
    private static Context intercomContext = null;
    private static boolean secureMode = false;

    /**
     * The flag is reset first and then rebuilt from the stored HMAC, so it reflects what is
     * persisted rather than any earlier in-memory state.
     */
    public static void setContext(Context context) {
        CredentialStore.intercomContext = context;
        CredentialStore.secureMode = false;
        CredentialStore.checkSecureMode();
    }

    /**
     * Verifies whether the api key and app id pair are in a valid form. This does not guarantee that they are the correct keys. Stored api data is cleared if they are not valid
     * @param apiKey api key to check
     * @param appId app id to check
     * @return whether or not both parameters are in a valid format
     */

    public static Boolean validateApiKey(String apiKey, String appId) {
        // The length guard keeps substring(0, 12) in range. A null apiKey or appId throws here.
        // The 12-character prefix "android_sdk-" plus at least 40 more characters gives the 52
        // minimum.
        if (apiKey.length() > 12 && appId.length() > 0) {
            String prefix = apiKey.substring(0, 12);
            if (prefix.equals("android_sdk-") && apiKey.length() >= 52) {
                return true;
            }
        }
        // A failed check also wipes the stored api key, app id and secure-mode pair, not only the
        // return value.
        clearAPIData();
        return false;
    }

    /**
     * Stores the api key
     * @param apiKey api key to store
     */

    public static void setApiKey(String apiKey) {
        // apply() writes to disk asynchronously, but the next read in this process already sees
        // the new value.
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ApiKey", apiKey).apply();
    }

    /**
     * Retrieves the stored api key
     * @return stored api key or null if not present
     */

    public static String getApiKey() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        return settings.getString("ApiKey", null);
    }

    /**
     * The device id lives in INTERCOM_SDK_DATA, so clearCredentials and clearSessionCredentials
     * leave it in place.
     */
    public static void setDeviceId(String deviceID) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DeviceId", deviceID).apply();
    }

    public static String getDeviceId() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
        return settings.getString("DeviceId", null);
    }

    /**
     * Stores the app id
     * @param appId app id to store
     */

    public static void setAppId(String appId) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("AppId", appId).apply();
    }

    /**
     * Retrieves the stored app id
     * @return stored app id or null if not present
     */

    public static String getAppId() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        return settings.getString("AppId", null);
    }

    /**
     * Sets the user id of the logged in user
     * @param intercomUserId user id of the logged in user
     */

    public static void setIntercomUserId(String intercomUserId) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clearSessionCredentials matches on the "intercomsdk-session-" prefix. Keys without it
        // survive a session clear.
        editor.putString("intercomsdk-session-IntercomUserId", intercomUserId).apply();
    }

    /**
     * Retrieves the currently logged in users id, migrating it from the old key format if needed
     * @return user id of the logged in user or null if not present
     */

    public static String getIntercomUserId() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        String intercomUserID = settings.getString("intercomsdk-session-IntercomUserId", null);
        // One-time migration. A value under the old unprefixed key is copied to the prefixed key
        // and the old key is removed, so later reads hit the new key directly.
        if (intercomUserID == null) {
            intercomUserID = settings.getString("IntercomUserId", null);
            if (intercomUserID != null) {
                setIntercomUserId(intercomUserID);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("IntercomUserId").apply();
            }
        }
        return intercomUserID;
    }

    /**
     * Stores the current access token of the logged in user
     * @param accessToken current access token of logged in user
     */

    public static void setAccessToken(String accessToken) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("intercomsdk-session-AccessToken", accessToken).apply();
    }

    /**
     * Retrieves the current access token of the logged in user from shared prefs
     * @return access token of currently logged in user
     */

    public static String getAccessToken() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        String accessToken = settings.getString("intercomsdk-session-AccessToken", null);
        // Same migration as for the user id: copy to the prefixed key, then remove the old one.
        if (accessToken == null) {
            accessToken = settings.getString("AccessToken", null);
            if (accessToken != null) {
                setAccessToken(accessToken);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("AccessToken").apply();
            }
        }
        return accessToken;
    }


    /**
     * Verifies whether a user is properly authenticated or not
     * @return whether or not both a user id and an access token are stored
     */

    public static boolean doesSessionExist() {
        // Both getters may migrate old keys as a side effect of this check.
        return (CredentialStore.getIntercomUserId() != null && CredentialStore.getAccessToken() != null);
    }

    /**
     * Marks secure mode as enabled and saves the parameters for calls
     *
     * @param data secure user data
     * @param hmac hashed user data
     */

    public static void enableSecureMode(String data, String hmac) {
        // The flag is in memory only. checkSecureMode restores it from the stored HMAC on the next
        // setContext.
        CredentialStore.secureMode = true;
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("intercomsdk-session-SecureMode_Data", data);
        editor.putString("intercomsdk-session-SecureMode_HMAC", hmac);
        editor.apply();
    }

    /**
     * Get method for secure_mode data associated with secure users
     *
     * @return secure_mode data string or null if not data not present
     */

    public static String getSecureModeData() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
        String data = settings.getString("intercomsdk-session-SecureMode_Data", null);
        // This branch runs on every read where the prefixed key is absent, including when the old
        // key is absent too; null is returned then.
        if (data == null) {
            data = settings.getString("SecureMode_Data", null);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("intercomsdk-session-SecureMode_Data", data);
            editor.remove("SecureMode_Data").apply();
        }
        return data;
    }

    /**
     * Get method for secure_mode HMAC associated with secure user data
     *
     * @return secure_mode HMAC string or null if not present
     */

    public static String getSecureModeHmac() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
        String hmac = settings.getString("intercomsdk-session-SecureMode_HMAC", null);
        if (hmac == null) {
            hmac = settings.getString("SecureMode_HMAC", null);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("intercomsdk-session-SecureMode_HMAC", hmac);
            editor.remove("SecureMode_HMAC").apply();
        }
        return hmac;
    }

    /**
     * Verifies that both HMAC and data of a secure user are stored
     * @return whether or not secure user parameters are stored
     */

    public static boolean isHMACAvailable() {
        // The HMAC is read (and migrated) before the data.
        return (getSecureModeHmac() != null && getSecureModeData() != null);
    }

    /**
     * Clears all stored credential data for both authenticated and unauthenticated user information
     */

    public static void clearCredentials() {
        // clear() empties INTERCOM_SDK_PREFS, and clearAPIData removes the secure-mode pair from
        // INTERCOM_SDK_DATA. The device id stays.
        CredentialStore.secureMode = false;
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear().apply();
        clearAPIData();
    }

    public static void clearAPIData() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("ApiKey");
        editor.remove("AppId");

        // Both the old and the new secure-mode key names are removed, so a later getter cannot
        // migrate a stale value back.
        SharedPreferences dataSettings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor dataEditor = dataSettings.edit();
        dataEditor.remove("intercomsdk-session-SecureMode_Data");
        dataEditor.remove("intercomsdk-session-SecureMode_HMAC");
        dataEditor.remove("SecureMode_Data");
        dataEditor.remove("SecureMode_HMAC");

        // The two files are committed separately, not as one atomic update.
        editor.apply();
        dataEditor.apply();
    }

    public static void clearSessionCredentials() {
        // The secure-mode pair in INTERCOM_SDK_DATA is not scanned by the loop below, so it is
        // removed on its own, old key names included.
        CredentialStore.secureMode = false;
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removals go through the editor, not through the map returned by getAll.
        Map<String, ?> keys = settings.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().startsWith("intercomsdk-session-")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
        intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE).edit().remove("intercomsdk-session-SecureMode_Data")
                .remove("intercomsdk-session-SecureMode_HMAC").remove("SecureMode_Data").remove("SecureMode_HMAC").apply();
        // Old-format keys lack the prefix, so they are removed separately. Otherwise the getters
        // would migrate them back into a new session.
        clearOldFormatSessionData();
        // Ending the session also closes the chat head.
        PresentationManager.getInstance(intercomContext).killChathead();

    }

    private static void clearOldFormatSessionData() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("AccessToken");
        editor.remove("IntercomUserId");
        editor.apply();
    }

    private static void checkSecureMode() {
        // Without a context the flag keeps its current value, which is false right after
        // setContext.
        if (CredentialStore.intercomContext != null) {
            SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_DATA", Context.MODE_PRIVATE);
            // Only the HMAC decides the mode; the data value is not checked.
            if (settings.getString("intercomsdk-session-SecureMode_HMAC", null) != null) {
                CredentialStore.secureMode = true;
            } else {
                CredentialStore.secureMode = false;
            }
        }
    }

    /**
     * Method which checks if a specific user is the currently authenticated user
     * @param testID user id to test for
     * @return whether or not testID is the same as the stored one
     */

    public static boolean isLoggedInUser(String testID) {
        String intercomUserID = CredentialStore.getIntercomUserId();
        // A null testID gives false. The comparison is exact and case-sensitive.
        return (intercomUserID != null && intercomUserID.equals(testID));
    }

}
