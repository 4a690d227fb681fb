/*
 * Robolectric tests of the Messenger's inbox list. Each test seeds conversations on ApiStub, opens
 * the Messenger through Intercom.openMessages and openStarted, and waits for the adapter's count.
 * It reads rows by rendering them straight from the adapter. bold() is shared with ComposerTest,
 * which uses it to tell whether a row still looks unread. The last test skips the UI and
 * round-trips the fetched ConversationList through a Parcel.
 */
package intercom.intercomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import intercom.intercomsdk.activities.ConversationsActivity;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.ConversationList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InboxTest extends SdkTestBase {

    private ListView list(ConversationsActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    /**
     * Renders a new row view with no convertView, so it reflects the adapter's current data
     * whether or not the ListView has laid that position out.
     */
    private TextView rowView(ConversationsActivity activity, int position, int id) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * A null typeface counts as not bold; otherwise the BOLD bit of the style decides.
     */
    static boolean bold(TextView text) {
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void inboxListsConversationsNewestFirstAndRefreshes() throws Exception {
        beginSessionFor("alice");
        teamWrites("alice", "First question");
        String second = teamWrites("alice", "Second question");
        // Marks the second conversation read directly in the server's stored map, so only the
        // first stays unread.
        stub.conversation(second).put("read", true);
        Intercom.openMessages();
        ConversationsActivity activity = openStarted();

        await(() -> list(activity).getAdapter().getCount() == 2);
        assertEquals("Shop", ((TextView) activity.findViewById(R.id.appTitleText)).getText().toString());
        // Row 0 is the newest conversation, the second one written.
        assertEquals("Sam Admin", rowView(activity, 0, R.id.inbox_row_name).getText().toString());
        assertEquals("Second question", rowView(activity, 0, R.id.inbox_row_text).getText().toString());
        // The read conversation is drawn plain and the unread one bold.
        assertFalse(bold(rowView(activity, 0, R.id.inbox_row_text)));
        assertTrue(bold(rowView(activity, 1, R.id.inbox_row_text)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compose_button).getVisibility());

        teamWrites("alice", "Third question");
        // Twenty seconds of looper time let the inbox's timed refresh pick up the new
        // conversation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> list(activity).getAdapter().getCount() == 3);
        assertEquals("Third question", rowView(activity, 0, R.id.inbox_row_text).getText().toString());

        // Closing finishes the activity.
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyInboxSaysSoAndComposeFollowsInboundMessages() throws Exception {
        // Set before the session begins, since the app config holding this feature flag comes back
        // with the session's user request.
        stub.setInboundMessages(false);
        beginSessionFor("alice");
        Intercom.openMessages();
        ConversationsActivity activity = openStarted();

        await(() -> activity.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals("No conversations with Shop yet", ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.compose_button).getVisibility());
    }

    @Test
    public void scrollingToTheEndPagesFromTheTenthConversation() throws Exception {
        beginSessionFor("alice");
        // Twelve conversations, two more than the first page holds.
        for (int i = 0; i < 12; i++) {
            teamWrites("alice", "Question " + i);
        }
        Intercom.openMessages();
        ConversationsActivity activity = openStarted();
        // The first load stops at ten rows.
        await(() -> list(activity).getAdapter().getCount() == 10);

        // Selecting row 9, the last one loaded, scrolls to the end, which is expected to fetch the
        // next page.
        list(activity).setSelection(9);
        await(() -> list(activity).getAdapter().getCount() == 12);
        // The oldest conversation lands in the last of the twelve rows.
        assertEquals("Question 0", rowView(activity, 11, R.id.inbox_row_text).getText().toString());
    }

    @Test
    public void withoutASessionTheErrorViewShowsWithoutRetryOrCompose() throws Exception {
        // No session was begun, so the SDK has no user to load conversations for.
        Intercom.openMessages();
        ConversationsActivity activity = openStarted();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.retry_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.compose_button).getVisibility());
    }

    @Test
    public void rotationKeepsTheListedConversations() throws Exception {
        beginSessionFor("alice");
        teamWrites("alice", "First question");
        teamWrites("alice", "Second question");
        Intercom.openMessages();
        ConversationsActivity activity = openStarted();
        await(() -> list(activity).getAdapter().getCount() == 2);

        ConversationsActivity recreated = controller.recreate().get();
        // Checked straight after recreate, with no await, so the rows must come back with the
        // recreated activity.
        assertEquals(2, list(recreated).getAdapter().getCount());
        assertEquals("Second question", rowView(recreated, 0, R.id.inbox_row_text).getText().toString());
    }

    @Test
    public void conversationsSurviveAParcel() throws Exception {
        beginSessionFor("alice");
        String id = teamWrites("alice", "Pick one");
        // A reply from the team with no admin_name, which the server names "Team", carrying two
        // choice options.
        stub.adminReply(id, new JSONObject().put("body", "Please").put("reply_type", "choice").put("reply_options", new JSONArray().put("A").put("B")));
        List<Object> lists = new ArrayList<>();
        // Calls the engine directly and collects whatever its listener is given.
        engine().getConversations(false, lists::add, null);
        await(() -> !lists.isEmpty());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((ConversationList) lists.get(0), 0);
        // Rewinds to the start; reading from the write position would find no data.
        parcel.setDataPosition(0);
        Conversation conversation = parcel.<ConversationList>readParcelable(ConversationList.class.getClassLoader()).getConversations().get(0);
        assertEquals(id, conversation.getId());
        // The last admin to reply is the unnamed one, "Team".
        assertEquals("Team", conversation.getLast_admin_responder().getName());
        assertEquals(2, conversation.getParts().size());
        assertEquals("<p>Please</p>", conversation.getParts().get(1).getBody());
        assertEquals("[A, B]", conversation.getLatest_user_visible_comment().getReply_options().toString());
        // Two admins took part, "Sam Admin" and "Team"; the server gives them different ids
        // because the ids are made from their names.
        assertEquals(2, conversation.getInvolving().size());
    }
}
