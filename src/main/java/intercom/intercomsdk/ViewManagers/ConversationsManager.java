/*
 * Runs the conversation inbox screen. It wires the screen's buttons and list, shows one of four
 * states (loading, error, empty or list), and merges conversation lists from a headless fragment
 * into one shared list that backs the list adapter. Fetch results come back through the
 * ConversationsHeadlessListener callbacks, which merge data, turn on paging in the scroll listener
 * and bring back hidden buttons. The fragment must be attached with setHeadlessFragment before
 * retry, close, refresh or the new-conversation check run, because they call it directly. While a
 * page loads, a placeholder entry typed "LoadingCell" sits at the end of the list and is removed
 * before the next merge.
 */
package intercom.intercomsdk.ViewManagers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import intercom.intercomsdk.R;
import intercom.intercomsdk.adapters.InboxAdapter;
import intercom.intercomsdk.fragment.ConversationsHeadlessFragment;
import intercom.intercomsdk.gcm.GcmIntentService;
import intercom.intercomsdk.interfaces.ConversationsHeadlessListener;
import intercom.intercomsdk.interfaces.ConversationsManagerListener;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.ConversationList;
import intercom.intercomsdk.utilities.InboxScrollingListener;

import java.util.ArrayList;
import java.util.List;

public class ConversationsManager implements View.OnClickListener, ConversationsHeadlessListener {

    /**
     * The adapter is built on this list's getConversations() and is notified after each change, so
     * later data is merged into this object rather than assigned over it.
     */
    private ConversationList conversationList;
    private final Button retryButton;
    private final ImageButton composerButton;
    private final LinearLayout loadingView;
    private final LinearLayout errorView;
    private final LinearLayout emptyView;
    private final ListView inboxListView;
    private final Context context;
    private final ConversationsManagerListener conversationsListener;
    private ConversationsHeadlessFragment headlessFragment;
    private final InboxScrollingListener scrollListener;
    public RelativeLayout containerLayout;


    public ConversationsHeadlessFragment getHeadlessFragment() {
        return headlessFragment;
    }

    /**
     * Also registers this manager as the fragment's listener, so every success and error callback
     * below reaches this instance.
     */
    public void setHeadlessFragment(ConversationsHeadlessFragment headlessFragment) {
        this.headlessFragment = headlessFragment;
        headlessFragment.setHeadlessListener(this);
    }

    public ImageButton getComposerButton() {
        return composerButton;
    }

    public ConversationsManager(View view, final Context ctx) {
        // The field has no initializer, so it is still null when the constructor starts and this
        // branch always runs.
        if (conversationList == null) {
            conversationList = new ConversationList();
        }

        context = ctx;
        // The context must implement ConversationsManagerListener, or this cast throws
        // ClassCastException.
        conversationsListener = (ConversationsManagerListener) context;
        errorView = (LinearLayout) view.findViewById(R.id.error_layout);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_layout);
        // The app name from AppDetails is placed between the string resource and " yet" to build
        // the empty-state text.
        String companyName = AppDetails.getInstance(context).getName();
        ((TextView) emptyView.findViewById(R.id.empty_text)).setText(context.getResources().getString(R.string.intercomsdk_empty_conversations) + " with " + companyName + " yet");
        loadingView = (LinearLayout) view.findViewById(R.id.loading_layout);
        inboxListView = (ListView) view.findViewById(R.id.listView);
        retryButton = (Button) view.findViewById(R.id.retry_button);
        retryButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        composerButton = (ImageButton) view.findViewById(R.id.compose_button);

        composerButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        containerLayout = (RelativeLayout) view.findViewById(R.id.conversations_container);

        // The screen stays in the loading state until the first fetch callback arrives.
        displayLoading();

        inboxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The row position is used directly as an index into the conversation list, so the
                // adapter rows must follow that list's order.
                final Conversation conversation = conversationList.getConversations().get(position);
                // Clears the small-announcement flag on the latest visible comment before the
                // composer opens for this conversation.
                conversation.getLatest_user_visible_comment().setCurrentlyDisplayedSmallAnnouncement(false);
                conversationsListener.loadComposer(context, conversation.getId(), conversation.getRead());
            }
        });

        scrollListener = new InboxScrollingListener(this, context);
        inboxListView.setOnScrollListener(scrollListener);
        InboxAdapter inboxAdapter = new InboxAdapter(context, R.layout.intercomsdk_inbox_row, conversationList.getConversations());
        inboxListView.setAdapter(inboxAdapter);
        if (!conversationList.getConversations().isEmpty()) {
            ((InboxAdapter) inboxListView.getAdapter()).notifyDataSetChanged();
        }
        // The composer only shows if the inbound messages feature is on; see enableComposerButton.
        enableComposerButton(true);
    }

    /**
     * The button is VISIBLE only when the feature is on and enable is true; in every other case it
     * is GONE, so it takes no space.
     */
    private void enableComposerButton(boolean enable) {
        if (AppDetails.getInstance(context).getFeatures().isInbound_messages(context) && enable) {
            composerButton.setVisibility(View.VISIBLE);
        } else {
            composerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides retry and the composer together; sdkShouldBeEnabled brings both back on a later
     * success because the composer is then GONE.
     */
    public void displayAsSessionError() {
        retryButton.setVisibility(View.GONE);
        enableComposerButton(false);
        displayError();
    }

    private void enableButtons() {
        retryButton.setVisibility(View.VISIBLE);
        enableComposerButton(true);
    }

    /**
     * An empty input shows loading and changes nothing; a non-empty input is merged through
     * syncInbox rather than replacing the field.
     */
    public void setConversationList(ConversationList conversationList) {
        if (conversationList.getConversations().isEmpty()) {
            displayLoading();
        } else {
            displayInbox();
            syncInbox(conversationList);
        }
    }

    public ConversationList getConversationList() {
        return conversationList;
    }

    /**
     * Redraws the current rows now; the fragment's reply comes back through
     * updateConversationsSuccess.
     */
    public void updateInbox() {
        ((InboxAdapter) inboxListView.getAdapter()).notifyDataSetChanged();
        headlessFragment.updateConversations();
    }

    private void retryTapped() {
        displayLoading();
        headlessFragment.getConversations();
    }

    private void showComposer() {
        composerButton.setEnabled(false);
        conversationsListener.loadComposer(context);
    }

    private void closeTapped() {
        // Stops the fragment's timed update before the listener closes the SDK.
        headlessFragment.killTimedUpdate();
        conversationsListener.closeSDK(context);
    }

    /**
     * This and the three display methods below each make exactly one of the four views visible and
     * set the other three to GONE.
     */
    private void displayError() {
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        inboxListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void displayEmptyView() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        inboxListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void displayLoading() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        inboxListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void displayInbox() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        inboxListView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The context is cast to Activity so the change runs on the UI thread; the placeholder is an
     * empty Conversation added at the end of the list.
     */
    public void addLoadingCell() {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Conversation loadingCell = new Conversation.Builder().build();
                loadingCell.setType("LoadingCell");
                conversationList.addConversation(loadingCell);
                ((InboxAdapter) inboxListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    public void checkForNewConversations() {
        headlessFragment.checkForNewConversations();
    }

    /**
     * A GONE composer marks a state left by displayAsSessionError. enableButtons then shows retry
     * again and recomputes the composer, which stays GONE if the feature is off.
     */
    private void sdkShouldBeEnabled() {
        if (composerButton.getVisibility() == View.GONE) {
            enableButtons();
        }
    }

    private void updateConversations(final ConversationList response) {

        // The empty view shows only when both lists are empty; a list holding only a LoadingCell
        // counts as non-empty and shows the inbox.
        if (response.getConversations().isEmpty() && conversationList.getConversations().isEmpty()){
            displayEmptyView();
        } else {
            displayInbox();
        }
        // Remove loading cell if there is one
        int numConversations = conversationList.getConversations().size();
        // Only the last entry is checked, which is where addLoadingCell puts the placeholder.
        if (numConversations > 0 && "LoadingCell".equals(conversationList.getConversations().get(numConversations - 1).getType())) {
            conversationList.removeConversation(numConversations - 1);

        }
        syncInbox(response);
    }

    /**
     * For each incoming conversation, it looks for the same id in the current list, skipping
     * placeholders. If the incoming one is newer, the old entry is removed and the new one queued.
     * If it is not newer, it is dropped. If the id is not found, it is queued. Example: current
     * A(100), B(50); incoming B(80), C(20) gives removal of B(50), queue [B(80), C], then list [A]
     * and placement below.
     */
    private void syncInbox(ConversationList response) {
        List<Conversation> newConversations = new ArrayList<>();
        List<Conversation> removeConversations = new ArrayList<>();

        List<Conversation> tempConversations = response.getConversations();

        for (int i = 0; i < tempConversations.size(); i++) {
            Conversation tempConversation = tempConversations.get(i);

            boolean found = false;

            for (int j = 0; j < conversationList.getConversations().size(); j++) {
                Conversation currentConversation = conversationList.getConversations().get(j);
                if (!"LoadingCell".equals(currentConversation.getType())) {
                    if (tempConversation.getId().equals(currentConversation.getId())) {
                        if (tempConversation.getLatest_user_visible_comment_at() > currentConversation.getLatest_user_visible_comment_at()) {
                            removeConversations.add(currentConversation);
                            newConversations.add(tempConversation);
                        }
                        found = true;
                    }
                }

            }
            if (!found) {
                newConversations.add(tempConversation);
            }
        }

        // Removes the exact instances collected above before the queued ones are placed.
        conversationList.getConversations().removeAll(removeConversations);
        // Placement compares only the first queued item with the current last item. In the
        // example, B(80) <= A(100) puts the whole batch at the end, giving [A, B(80), C]. A larger
        // timestamp puts the batch at the top instead.
        if (!newConversations.isEmpty() && !conversationList.getConversations().isEmpty()) {
            Conversation newConversation = newConversations.get(0);
            Conversation oldConversation = conversationList.getConversations().get(conversationList.getConversations().size() - 1);

            // Older conversations (paged in) go to the end, newer ones to the top
            int pos = 0;
            if (newConversation.getLatest_user_visible_comment_at() <= oldConversation.getLatest_user_visible_comment_at()) {
                pos = conversationList.getConversations().size();
            }
            conversationList.getConversations().addAll(pos, newConversations);
        } else {
            // With nothing currently listed, the batch goes in at index 0 in response order.
            conversationList.getConversations().addAll(0, newConversations);
        }
        // Each removal is paired with an addition, so an empty queue means the list did not
        // change.
        if (!newConversations.isEmpty()) {
            ((InboxAdapter) inboxListView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void getConversationsSuccess(ConversationList response) {
        // Starts GcmIntentService with the "removeNotification" action before merging the first
        // full fetch.
        Intent serviceIntent = new Intent(context, GcmIntentService.class);
        serviceIntent.setAction("removeNotification");
        context.startService(serviceIntent);
        updateConversations(response);
        checkForNewConversations();
        // Paging turns on once a single first response holds 10 or more conversations.
        if (response.getConversations().size() >= 10) {
            scrollListener.enablePaging();
        }
        sdkShouldBeEnabled();
    }

    @Override
    public void updateConversationsSuccess(ConversationList response) {
        updateConversations(response);
        // The current size is read after updateConversations has merged, so entries already
        // present count twice. For example, 6 incoming that match 6 existing gives 12 and turns
        // paging on.
        if (response.getConversations().size() + getConversationList().getConversations().size() >= 10) {
            scrollListener.enablePaging();
        }
        sdkShouldBeEnabled();
    }

    @Override
    public void pageConversationsSuccess(ConversationList response) {
        int numConversations = conversationList.getConversations().size();
        // The placeholder is removed and the adapter notified first, so the merge compares only
        // real conversations.
        if (numConversations > 0 && "LoadingCell".equals(conversationList.getConversations().get(numConversations - 1).getType())) {
            conversationList.removeConversation(numConversations - 1);
            ((InboxAdapter) inboxListView.getAdapter()).notifyDataSetChanged();
        }
        syncInbox(response);

        // An empty page leaves scrollListener.loading as it was; only a page with results clears
        // it here.
        if (!response.getConversations().isEmpty()) {
            scrollListener.loading = false;
        }
    }

    @Override
    public void pagingError() {
        // A failed page is taken as an empty one, which removes the "LoadingCell" from the list.
        pageConversationsSuccess(new ConversationList());
        // Also hides the full-screen loading layout, in case retry or setConversationList had
        // shown it.
        loadingView.setVisibility(View.GONE);
        scrollListener.loading = false;
    }

    @Override
    public void conversationsError() {

        // If conversations are already listed, they stay on screen instead of the error view; the
        // check for new conversations runs in both cases.
        if (conversationList.getConversations().isEmpty()) {
            displayError();
        }
        checkForNewConversations();
    }

    @Override
    public void onClick(View view) {
        // Covers the three buttons registered in the constructor; clicks from other views are
        // ignored.
        int viewId = view.getId();
        if (viewId == R.id.close_button) {
            closeTapped();
        } else if (viewId == R.id.compose_button) {
            showComposer();
        } else if (viewId == R.id.retry_button) {
            retryTapped();
        }
    }

    public void markConversationAsRead(String conversationID) {
        // A null id returns before the list is scanned or the adapter is notified.
        if (conversationID == null) {
            return;
        }
        for (int i = 0; i < conversationList.getConversations().size(); i++) {
            Conversation conversation = conversationList.getConversations().get(i);
            // Only the first matching entry is marked, and the adapter is notified even when no id
            // matches.
            if (conversation.getId().equals(conversationID)) {
                conversation.setRead(true);
                break;
            }
        }

        ((InboxAdapter) inboxListView.getAdapter()).notifyDataSetChanged();
    }
}
