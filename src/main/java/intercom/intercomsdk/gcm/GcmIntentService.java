/*
 * Handles each intent on the IntentService worker thread. The "removeNotification" action cancels
 * the SDK's notification; any other intent is read as push extras. A push is dropped when
 * CredentialStore says its receiver is not the logged-in user. Otherwise PresentationManager turns
 * a conversation holding only the push's conversation id into the Messenger intent, which the
 * notification opens. Because the id is fixed, a new push replaces the previous notification
 * instead of stacking.
 */
package intercom.intercomsdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import intercom.intercomsdk.R;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.PushNotification;
import intercom.intercomsdk.presentation.PresentationManager;

/**
 * Shows a push for the logged in user as a notification that opens its conversation. The host
 * app's push receiver starts it with the push's extras; the action "removeNotification" clears
 * the notification.
 */
public class GcmIntentService extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if ("removeNotification".equals(intent.getAction())) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        PushNotification push = new PushNotification(intent.getExtras());
        if (!CredentialStore.isLoggedInUser(push.getReceiver())) {
            return;
        }
        Conversation conversation = new Conversation.Builder().build();
        conversation.setId(push.getConversationId());
        Intent sdkIntent = PresentationManager.getInstance().getSDKIntent(conversation, false);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.intercomsdk_notification_icon)
                .setContentTitle(push.getTitle())
                .setContentText(push.getMessage())
                .setContentIntent(PendingIntent.getActivity(this, 0, sdkIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        // Accent colour needs API 21. An empty colour keeps the default, and Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        if (!push.getColor().isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(push.getColor()));
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
