/*
 * Robolectric tests of the Messenger's conversation screen. Each test begins a session, seeds
 * conversations on the in-JVM ApiStub and opens ConversationsActivity from the intent the SDK
 * started. It then types into the composer and clicks send, and checks both the rendered parts and
 * what the server stored. openFirstConversation must run after a session and a seeded
 * conversation, because it waits for a non-empty inbox. It also sets the activity and inbox fields
 * that the other helpers read.
 */
package intercom.intercomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import intercom.intercomsdk.activities.ConversationsActivity;
import intercom.intercomsdk.blocks.LightWeightReply;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ComposerTest extends SdkTestBase {

    /**
     * Set by openFirstConversation or openStarted. parts(), list() and send() all read through it,
     * so it must be reassigned after the activity is recreated.
     */
    private ConversationsActivity activity;
    /**
     * The inbox list found before the conversation was opened, kept so later checks can re-render
     * its first row and see it shown again after back.
     */
    private ListView inbox;

    /** The composer's parts, each "author\nbody", one a line. */
    private String parts() {
        LinearLayout parts = activity.findViewById(R.id.parts_layout);
        StringBuilder text = new StringBuilder();
        // A missing parts layout gives the empty string, which openFirstConversation's wait treats
        // as not ready yet.
        for (int i = 0; parts != null && i < parts.getChildCount(); i++) {
            // Only TextView children are read; any other child view is skipped.
            if (parts.getChildAt(i) instanceof TextView) {
                // Trimmed, then each run of newlines becomes one colon: a part reading "Sam
                // Admin\n\nHello Alice" becomes "Sam Admin:Hello Alice" followed by '\n'.
                text.append(((TextView) parts.getChildAt(i)).getText().toString().trim().replaceAll("\n+", ":")).append('\n');
            }
        }
        return text.toString();
    }

    private ListView list() {
        return activity.findViewById(R.id.listView);
    }

    /** Opens the inbox, and the conversation in its first row. */
    private void openFirstConversation() throws Exception {
        Intercom.openMessages();
        activity = openStarted();
        inbox = list();
        // The inbox loads asynchronously; before a row exists there is no child 0 to click.
        await(() -> inbox.getAdapter().getCount() > 0);
        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        await(() -> activity.findViewById(R.id.parts_layout) != null && !parts().isEmpty());
    }

    /**
     * Sets the text and clicks send with no looper idling, so a parts() call straight after sees
     * only what the click itself did.
     */
    private void send(String text) {
        ((EditText) activity.findViewById(R.id.input_text)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void openingAnUnreadConversationShowsItMarksItReadAndPolls() throws Exception {
        beginSessionFor("alice");
        String id = teamWrites("alice", "Hello Alice");
        openFirstConversation();

        // Exactly one part: the team's opening message.
        assertEquals("Sam Admin:Hello Alice\n", parts());
        // Waits until the server has the conversation flagged read and a freshly rendered inbox
        // row no longer draws its text bold.
        await(() -> stub.conversation(id).getBoolean("read")
                && !InboxTest.bold(inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.inbox_row_text)));

        // The team replies on the server side only; the client has to fetch the reply itself.
        stub.adminReply(id, new JSONObject().put("body", "Anything else?").put("admin_name", "Sam Admin"));
        // Moves the main looper's clock 20 seconds ahead so that a timed refresh scheduled on it
        // can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> parts().contains("Sam Admin:Anything else?"));

        activity.onBackPressed();
        await(() -> inbox.isShown());
    }

    @Test
    public void sendAddsTheReplyAtOnceAndTheServerHoldsIt() throws Exception {
        beginSessionFor("alice");
        String id = teamWrites("alice", "Hello Alice");
        openFirstConversation();

        send("Thanks");
        // Checked before any await, so the reply part has to be added on the click itself, ahead
        // of the server's answer.
        assertTrue(parts().endsWith(":Thanks\n"));
        // Two parts on the server: the team's opening message and the reply.
        await(() -> stub.conversation(id).getJSONArray("parts").length() == 2);
        // The server stores the reply body wrapped in a paragraph tag.
        assertEquals("<p>Thanks</p>", stub.conversation(id).getJSONArray("parts").getJSONObject(1).getString("body"));
    }

    @Test
    public void anEmptySendSendsNothingAndAFailedOneGivesTheTextBack() throws Exception {
        beginSessionFor("alice");
        teamWrites("alice", "Hello Alice");
        openFirstConversation();
        // Baseline request count, to prove that the blank send below adds none.
        int sent = stub.requests().size();

        send("  ");
        // One second of looper time gives a request the chance to go out; the count must stay the
        // same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sent, stub.requests().size());

        // start() empties the server's state, tokens included, so the session's bearer token is
        // unknown and the reply is answered 401.
        stub = stubs.ApiStub.start();
        send("Lost reply");
        // Shown at once, as with a successful send.
        assertTrue(parts().endsWith(":Lost reply\n"));
        // After the failure the typed text returns to the input field.
        await(() -> "Lost reply".equals(((EditText) activity.findViewById(R.id.input_text)).getText().toString()));
        // The optimistic part has been taken out again.
        assertEquals("Sam Admin:Hello Alice\n", parts());
        assertEquals(app.getString(R.string.intercomsdk_message_not_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void composerStartsAConversationAndRepliesToItAfterwards() throws Exception {
        beginSessionFor("alice");
        Intercom.openComposer();
        activity = openStarted();

        // The first send starts a new conversation.
        send("I have a question");
        // Waits for a GET on a single conversation, a sign that the client knows the new
        // conversation's id.
        await(() -> stub.requests().stream().anyMatch(r -> r.startsWith("GET /conversations/")));
        settle();
        send("And another one");
        // The second send is expected to go out as a POST on that conversation's reply path.
        await(() -> parts().contains(":And another one\n") && stub.requests().stream().anyMatch(r -> r.endsWith("/reply")));

        activity.findViewById(R.id.inbox_button).performClick();
        // Both sends must have ended up in one conversation, so the inbox has a single row.
        await(() -> list().isShown() && list().getAdapter().getCount() == 1);
        TextView text = list().getAdapter().getView(0, null, list()).findViewById(R.id.inbox_row_text);
        // The row shows the latest part's text.
        assertEquals("And another one", text.getText().toString());
    }

    @Test
    public void lightweightReplyButtonsSendTheChosenOption() throws Exception {
        beginSessionFor("alice");
        // The team's part carries a rating reply with two options, Good and Bad.
        String id = stub.adminStart(new JSONObject().put("user_id", "alice").put("body", "How was it?")
                .put("reply_type", "rating").put("reply_options", new JSONArray().put("Good").put("Bad"))).getString("id");
        openFirstConversation();

        LinearLayout parts = activity.findViewById(R.id.parts_layout);
        // The lightweight reply is expected as the last child of the parts layout.
        LightWeightReply reply = (LightWeightReply) parts.getChildAt(parts.getChildCount() - 1);
        // One child per reply option.
        assertEquals(2, reply.getChildCount());
        reply.getChildAt(0).performClick();

        // Waits for the server to record the choice and for the option row to be gone from the end
        // of the layout.
        await(() -> stub.conversation(id).getJSONArray("lwr").length() == 1 && !(parts.getChildAt(parts.getChildCount() - 1) instanceof LightWeightReply));
        JSONObject answer = stub.conversation(id).getJSONArray("lwr").getJSONObject(0);
        assertEquals("rating", answer.getString("reply_type"));
        assertEquals("Good", answer.getString("reply_option"));
        // The chosen option is then shown as the user's own part.
        assertTrue(parts().endsWith(":Good\n"));
    }

    @Test
    public void rotationKeepsTheOpenConversationAndTypedText() throws Exception {
        beginSessionFor("alice");
        teamWrites("alice", "Hello Alice");
        openFirstConversation();
        ((EditText) activity.findViewById(R.id.input_text)).setText("Half a thou");

        // recreate() destroys the old activity, so the field must point at the new one.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Sam Admin:Hello Alice\n", parts());
        assertEquals("Half a thou", ((EditText) activity.findViewById(R.id.input_text)).getText().toString());
        // The send button stays visible after recreation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_button).getVisibility());
    }
}
