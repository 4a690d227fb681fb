/*
 * Robolectric tests of what the SDK puts over the host app: a chathead overlay window,
 * announcements that open the Messenger, and push notifications handled by GcmIntentService.
 * chathead() finds the overlay by scanning the shadow WindowManager for a view of overlay type.
 * unreadOnNextSession leaves an unread team message and then starts a second session, which is
 * where the tests expect the chathead or announcement to appear. The push tests run
 * GcmIntentService on built intents and then read the shadow NotificationManager.
 */
package intercom.intercomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import intercom.intercomsdk.activities.ConversationsActivity;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.enums.IntercomPresentationMode;
import intercom.intercomsdk.gcm.GcmIntentService;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.presentation.PresentationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PresentationTest extends SdkTestBase {

    /** The chathead on screen, or null. */
    private TextView chathead() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Views without WindowManager layout params, or of another window type, are skipped;
            // the first overlay found is returned.
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** The team writes to a registered user, who then begins a session again. */
    private String unreadOnNextSession(JSONObject message) throws Exception {
        beginSessionFor("alice");
        // The first session has to create the user, because adminStart refuses a user the server
        // doesn't know.
        String id = stub.adminStart(message.put("user_id", "alice").put("admin_name", "Sam Admin")).getString("id");
        beginSessionFor("alice");
        return id;
    }

    @Test
    public void anUnreadTeamMessageBringsAChatheadThatOpensItsConversation() throws Exception {
        String id = unreadOnNextSession(new JSONObject().put("body", "Are you there?"));

        await(() -> chathead() != null);
        TextView chathead = chathead();
        // The chathead shows the initials of "Sam Admin".
        assertEquals("SA", chathead.getText().toString());
        // With no presentation mode set, the chathead sits in the bottom-left corner.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) chathead.getLayoutParams()).gravity);

        chathead.performClick();
        // Clicking removes the chathead.
        assertNull(chathead());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started activity carries the unread conversation under the "CreateConversation"
        // extra.
        assertEquals(id, intent.<Conversation>getParcelableExtra("CreateConversation").getId());
    }

    @Test
    public void theChatheadGoesWhileTheMessengerShowsAndWhenTheSessionEnds() throws Exception {
        unreadOnNextSession(new JSONObject().put("body", "Are you there?"));
        await(() -> chathead() != null);

        Intercom.openMessages();
        openStarted();
        // The chathead is gone while the Messenger is on screen and comes back when it is closed.
        assertNull(chathead());
        controller.get().findViewById(R.id.close_button).performClick();
        await(() -> chathead() != null);

        CredentialStore.clearSessionCredentials();
        // Clearing the session credentials removes it at once, without any looper idling.
        assertNull(chathead());
    }

    @Test
    public void thePresentationModeChoosesTheCornerAndIsKept() throws Exception {
        PresentationManager.getInstance().setPresentationMode(IntercomPresentationMode.TOP_RIGHT);
        // Drops the singleton so the next getInstance(app) builds a new one; the mode must still
        // be TOP_RIGHT afterwards, so the setting has to be kept outside the instance.
        setField(PresentationManager.class, null, "instance", null);
        PresentationManager.getInstance(app);
        unreadOnNextSession(new JSONObject().put("body", "Are you there?"));

        await(() -> chathead() != null);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) chathead().getLayoutParams()).gravity);
    }

    @Test
    public void aSmallAnnouncementOpensTheMessengerOnItOverTheApp() throws Exception {
        unreadOnNextSession(new JSONObject().put("body", "New in the shop").put("message_style", "small-announcement"));
        // A small announcement opens the Messenger by itself, with no chathead click; openStarted
        // then runs that intent.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ConversationsActivity activity = openStarted();

        assertNull(chathead());
        // A transparent root background lets the host app show around the message.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.findViewById(R.id.container_root).getBackground()).getColor());
        // Only the announcement's single part is shown.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.parts_layout)).getChildCount());
    }

    @Test
    public void aBigAnnouncementGetsTheFullBackground() throws Exception {
        unreadOnNextSession(new JSONObject().put("body", "Big news").put("message_style", "announcement"));
        await(() -> chathead() != null);
        chathead().performClick();
        View container = openStarted().findViewById(R.id.container_root);

        // Waits until an animation has started on the container; the full background colour is
        // checked after that.
        await(() -> !shadowOf(container).getAnimations().isEmpty());
        assertEquals(app.getColor(R.color.intercomsdk_inbox_cell_colour), ((ColorDrawable) container.getBackground()).getColor());
    }

    /**
     * Push extras for a conversation the server doesn't hold; only the receiver varies between
     * tests.
     */
    private Intent push(String receiver) {
        return new Intent(app, GcmIntentService.class).putExtra("receiver", receiver).putExtra("conversation_id", "42")
                .putExtra("author_name", "Sam").putExtra("app_name", "Shop").putExtra("body", "Your order shipped");
    }

    @Test
    public void aPushForTheUserPostsANotificationThatOpensItsConversation() throws Exception {
        beginSessionFor("alice");
        // The receiver is the signed-in user's id, so the push is meant for this user.
        Robolectric.buildIntentService(GcmIntentService.class, push(CredentialStore.getIntercomUserId())).handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The title joins the author and app names as "Sam from Shop".
        assertEquals("Sam from Shop", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your order shipped", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("42", open.<Conversation>getParcelableExtra("CreateConversation").getId());

        Intercom.openMessages();
        openStarted();
        // Opening the Messenger and letting 20 seconds pass leads the SDK to start a service that
        // clears the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals("removeNotification", remove.getAction());
        // Robolectric only records started services, so the test runs the removal intent itself.
        Robolectric.buildIntentService(GcmIntentService.class, remove).handleIntent();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aPushForAnotherUserPostsNothing() throws Exception {
        beginSessionFor("alice");
        // A push naming a different receiver must post nothing.
        Robolectric.buildIntentService(GcmIntentService.class, push("someone-else")).handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
