package intercom.intercomsdk;

import android.content.Context;
import android.util.Log;

import intercom.intercomsdk.api.Engine;
import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.presentation.PresentationManager;

import java.util.HashMap;

/**
 * The SDK's start: the host app initializes it, begins a session and opens the Messenger.
 */
public class Intercom {

    /**
     * Told when a call has finished.
     */
    public interface IntercomEventListener {
        /**
         * @param error null on success, else what went wrong
         */
        void onComplete(String error);
    }

    /**
     * Starts the SDK. A key of the wrong form is not stored, and clears the stored keys.
     *
     * @param context Context of the host app
     * @param apiKey the app's Android API key
     * @param appId the app's id
     */
    public static void initialize(Context context, String apiKey, String appId) {
        Context appContext = context.getApplicationContext();
        CredentialStore.setContext(appContext);
        if (CredentialStore.validateApiKey(apiKey, appId)) {
            CredentialStore.setApiKey(apiKey);
            CredentialStore.setAppId(appId);
        } else {
            Log.e("IntercomSDK", "The API key or app id is not valid");
        }
        AppDetails.getInstance(appContext);
        RequestManager.getInstance(appContext);
        PresentationManager.getInstance(appContext);
    }

    /**
     * Registers the user, and presents their unread conversations once the session has begun.
     *
     * @param context Context to use
     * @param attributes the user's attributes, such as user_id and email, or null for an anonymous user
     * @param listener Callback when the session has begun or failed, may be null
     */
    public static void beginSession(Context context, HashMap<String, Object> attributes, final IntercomEventListener listener) {
        IntercomEventListener sessionListener = new IntercomEventListener() {
            @Override
            public void onComplete(String error) {
                if (error == null) {
                    PresentationManager.getInstance().checkForUnreadConversations();
                }
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        };
        Engine engine = RequestManager.getInstance().doRequest();
        if (attributes == null) {
            engine.beginAnonSession(context, sessionListener);
        } else {
            engine.beginSession(attributes, context, sessionListener);
        }
    }

    /**
     * Opens the Messenger on the inbox.
     */
    public static void openMessages() {
        PresentationManager.getInstance().openSDK(null, false);
    }

    /**
     * Opens the Messenger on a new conversation.
     */
    public static void openComposer() {
        PresentationManager.getInstance().openSDK(null, true);
    }
}
