package intercom.intercomsdk.ViewManagers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import intercom.intercomsdk.R;
import intercom.intercomsdk.blocks.LightWeightReply;
import intercom.intercomsdk.fragment.ComposerHeadlessFragment;
import intercom.intercomsdk.interfaces.ComposerHeadlessListener;
import intercom.intercomsdk.interfaces.ComposerManagerListener;
import intercom.intercomsdk.interfaces.IntercomTransitionListener;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the composer view: one conversation's parts, a lightweight reply under the team's last
 * message, and the input that sends replies or starts a new conversation. The context must
 * implement ComposerManagerListener and LightWeightReply.LWRListener.
 */
public class ComposerManager implements View.OnClickListener, ComposerHeadlessListener {

    private final Context context;
    private final ComposerManagerListener composerListener;
    private final LightWeightReply.LWRListener lwrListener;
    private final View composerView;
    private final LinearLayout partsLayout;
    private final EditText inputText;
    private ComposerHeadlessFragment headlessFragment;
    /**
     * Never null: a new conversation is an empty one, with an empty id.
     */
    private Conversation conversation = new Conversation.Builder().build();
    private boolean conversationRead;
    private boolean displayed = false;

    public ComposerManager(Context ctx) {
        context = ctx;
        composerListener = (ComposerManagerListener) ctx;
        lwrListener = (LightWeightReply.LWRListener) ctx;
        composerView = LayoutInflater.from(ctx).inflate(R.layout.intercomsdk_composer, null);
        partsLayout = (LinearLayout) composerView.findViewById(R.id.parts_layout);
        inputText = (EditText) composerView.findViewById(R.id.input_text);
        composerView.findViewById(R.id.inbox_button).setOnClickListener(this);
        composerView.findViewById(R.id.send_button).setOnClickListener(this);
    }

    /**
     * Registers this manager as the fragment's listener. It must be called before any other
     * method, since they use headlessFragment.
     */
    public void setHeadlessFragment(ComposerHeadlessFragment headlessFragment) {
        this.headlessFragment = headlessFragment;
        headlessFragment.setHeadlessListener(this);
    }

    /**
     * @param conversationID id of the conversation to load, or "" for a new conversation
     * @param read whether the conversation is read already; an unread one is marked read once loaded
     */
    public void configureComposerWithID(String conversationID, boolean read) {
        setConversation(new Conversation.Builder().build());
        loadConversation(conversationID, read);
    }

    /**
     * Shows only the announcement's latest message, then loads the whole conversation.
     */
    public void configureComposerManagerForSmallAnnouncement(Conversation announcement) {
        List<Message> parts = new ArrayList<>();
        parts.add(announcement.getLatest_user_visible_comment());
        announcement.setParts(parts);
        setConversation(announcement);
        loadConversation(announcement.getId(), announcement.getRead());
    }

    private void loadConversation(String conversationID, boolean read) {
        conversationRead = read;
        if (!conversationID.isEmpty()) {
            headlessFragment.getConversationByID(conversationID);
        }
    }

    /**
     * Fades the composer in after adding it to the container, or fades it out and then removes it.
     *
     * @param listener told when the fade has finished, may be null
     */
    public void presentComposer(final boolean show, int duration, final ViewGroup container, final IntercomTransitionListener listener) {
        displayed = show;
        if (show) {
            composerView.setAlpha(0f);
            container.addView(composerView);
        }
        composerView.animate().alpha(show ? 1f : 0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    container.removeView(composerView);
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    public boolean isDisplayed() {
        return displayed;
    }

    /**
     * Empties the composer: a new conversation and no typed text.
     */
    public void resetComposer() {
        inputText.setText("");
        setConversation(new Conversation.Builder().build());
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Shows the conversation, and polls it for new messages when it has an id.
     */
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        drawParts();
        if (!conversation.getId().isEmpty()) {
            headlessFragment.checkConversationUpdates();
        }
    }

    public ArrayList<Message> getConversationParts() {
        return new ArrayList<>(conversation.getParts());
    }

    public String getUserInput() {
        return inputText.getText().toString();
    }

    public void setUserInput(String userInput) {
        inputText.setText(userInput);
    }

    public String getConversationID() {
        return conversation.getId();
    }

    private void drawParts() {
        partsLayout.removeAllViews();
        List<Message> parts = conversation.getParts();
        for (Message part : parts) {
            TextView partView = new TextView(context);
            partView.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(part.getAuthor().getDisplayName()) + "</b><br>" + part.getBody()));
            partsLayout.addView(partView);
        }
        if (!parts.isEmpty()) {
            Message lastPart = parts.get(parts.size() - 1);
            if ("admin".equals(lastPart.getAuthor().getType()) && !lastPart.getReply_options().isEmpty()) {
                partsLayout.addView(new LightWeightReply(context, lastPart, lwrListener));
            }
        }
    }

    private void sendTapped() {
        String text = getUserInput();
        // While a new conversation is being started, the text waits in the input.
        if (text.trim().isEmpty() || headlessFragment.isStartingConversation()) {
            return;
        }
        inputText.setText("");
        Message message = new Message(text);
        List<Message> parts = conversation.getParts();
        parts.add(message);
        drawParts();
        if (conversation.getId().isEmpty()) {
            headlessFragment.startNewConversation(text, parts.size() - 1);
        } else {
            headlessFragment.replyToConversation(conversation.getId(), text, message, parts.size() - 1);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.inbox_button) {
            resetComposer();
            headlessFragment.killTimedUpdate();
            composerListener.loadInbox(context);
        } else if (viewId == R.id.send_button) {
            sendTapped();
        }
    }

    @Override
    public void getFullConversationSuccess(Conversation response) {
        setConversation(response);
        if (!conversationRead) {
            headlessFragment.markAsRead();
        }
        if ("announcement".equals(response.getLatest_user_visible_comment().getMessage_style())) {
            composerListener.loadBigAnnouncement(context);
        }
    }

    @Override
    public void startConversationSuccess(Conversation response) {
        setConversation(response);
        // Loading it by id also makes the headless fragment poll this conversation.
        loadConversation(response.getId(), true);
    }

    @Override
    public void replyConversationSuccess(Message message, Message response) {
        List<Message> parts = conversation.getParts();
        // A poll may have redrawn the conversation since the message was sent.
        int position = parts.indexOf(message);
        if (position >= 0) {
            parts.set(position, response);
            drawParts();
        }
    }

    @Override
    public void replyError(int position) {
        Message message = conversation.getParts().remove(position);
        drawParts();
        inputText.setText(message.getBody());
        Toast.makeText(context, R.string.intercomsdk_message_not_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void conversationError(VolleyError error) {
        Log.d("Error.Response", error.toString());
        // A failed poll or load keeps the conversation polling.
        if (!conversation.getId().isEmpty()) {
            headlessFragment.checkConversationUpdates();
        }
    }

    @Override
    public void markConversationSuccess(Conversation response) {
        composerListener.updateConversationAsRead(response.getId());
    }

    @Override
    public void lwrSuccess(Conversation response) {
        setConversation(response);
    }

    @Override
    public void updateConversationSuccess(Conversation response) {
        setConversation(response);
    }
}
