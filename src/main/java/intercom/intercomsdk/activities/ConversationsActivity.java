/*
 * Hosts the messaging screens in one activity that swaps an inbox list and a composer or
 * conversation view inside a single container layout. onCreate finds or creates two retained
 * headless fragments and builds the inbox and composer managers. It then picks the first view from
 * the launching intent's extras, or from the saved instance bundle when the activity is recreated.
 * The managers call back through the listener interfaces to switch views, close the screen or send
 * replies, and currentState records which view is showing. Lifecycle callbacks report visibility
 * to the shared PresentationManager singleton and stop the fragments' timed updates when the
 * activity stops.
 */
package intercom.intercomsdk.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import intercom.intercomsdk.R;
import intercom.intercomsdk.ViewManagers.ComposerManager;
import intercom.intercomsdk.ViewManagers.ConversationsManager;
import intercom.intercomsdk.adapters.InboxAdapter;
import intercom.intercomsdk.blocks.LightWeightReply;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.fragment.ComposerHeadlessFragment;
import intercom.intercomsdk.fragment.ConversationsHeadlessFragment;
import intercom.intercomsdk.interfaces.ComposerManagerListener;
import intercom.intercomsdk.interfaces.ConversationsManagerListener;
import intercom.intercomsdk.interfaces.ConversationsServiceListener;
import intercom.intercomsdk.interfaces.IntercomTransitionListener;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.ConversationList;
import intercom.intercomsdk.models.LWR;
import intercom.intercomsdk.models.Message;
import intercom.intercomsdk.presentation.PresentationManager;

public class ConversationsActivity extends Activity implements ConversationsManagerListener, ComposerManagerListener, LightWeightReply.LWRListener {

    // Managers that handle UI
    private ComposerManager composerManager;
    /**
     * Drives the inbox view built from mConversationsRootLayout and holds the conversation list
     * that is saved and restored across recreation.
     */
    private ConversationsManager conversationsManager;
    /**
     * PresentationManager singleton, told closingSDK whenever the activity closes itself through
     * closeSDK or the back button.
     */
    private ConversationsServiceListener serviceListener;

    /**
     * Inbox layout, inflated with no parent; it is added to mContainerRootLayout when the inbox
     * shows and removed once the composer has been presented over it.
     */
    private ViewGroup mConversationsRootLayout;
    /**
     * Container from the activity layout that hosts whichever view is current.
     */
    private LinearLayout mContainerRootLayout;

    /**
     * COMPOSER means a composer for a new conversation (empty id) and CONVERSATION an existing
     * one; only COMPOSER counts as "composer displayed" when state is saved.
     */
    private enum State {
        INBOX, COMPOSER, CONVERSATION, SMALL_ANNOUNCEMENT
    }

    /**
     * True when the activity opened on the inbox; back from the composer then returns to the inbox
     * instead of closing the activity.
     */
    private boolean isInboxEntryPoint = false;
    /**
     * Taken from the intent's "error" extra or the saved bundle; when true, displaySDK shows the
     * error view ahead of every other choice.
     */
    private boolean shouldDisplaySessionError = false;

    /**
     * Keys of the saved instance bundle; onSaveInstanceState and restoreSDK must use the same keys
     * for state to survive recreation.
     */
    private static final String CONVERSATIONS_STORED = "ConversationsStored";
    private static final String CONVERSATION_DISPLAYED = "ConversationDisplayed";
    private static final String COMPOSER_DISPLAYED = "ComposerDisplayed";
    private static final String SESSION_ERROR = "SessionError";
    private static final String COMPOSER_MESSAGE_LIST = "ComposerMessageList";
    private static final String COMPOSER_USER_INPUT = "ComposerUserInput";
    private static final String INBOX_ENTRY_POINT = "InputEntryPoint";

    private int currentOrientation;
    private State currentState = State.INBOX;

    private boolean screenLocked;

    /**
     * Durations in milliseconds: the fast one is used when one view replaces another, the slow one
     * when a view appears with nothing to hide first.
     */
    private final int fast_transition_speed = 250;
    private final int slow_transition_speed = 500;
    private ConversationsHeadlessFragment conversationsHeadlessFragment;
    private ComposerHeadlessFragment composerHeadlessFragment;

    /**
     * ************************
     * ACTIVITY LIFECYCLE METHODS
     * **************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fragments are created before the managers because each manager receives its headless
        // fragment right after being built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intercomsdk_activity_conversations);

        //Headless fragment
        createComposerHeadlessFragment();
        createConversationsHeadlessFragment();

        // Set screen configurations
        currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
        // Stretches the activity window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        serviceListener = PresentationManager.getInstance();

        // Initialise view
        mConversationsRootLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.intercomsdk_fragment_conversation, null);
        // The inbox layout must be inflated before initialiseConversationsManager, which passes it
        // to the manager and looks up its list view.
        mContainerRootLayout = (LinearLayout) findViewById(R.id.container_root);

        initialiseConversationsManager();
        initialiseComposerManager();

        // A non-null bundle means the activity is being recreated, so its saved state replaces the
        // intent's extras.
        if (savedInstanceState != null) {
            restoreSDK(savedInstanceState);
        } else {
            initialiseSDK();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createComposerHeadlessFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the fragment manager returns the existing fragment under this tag, so
        // the same instance is reused and only one is ever added.
        composerHeadlessFragment = (ComposerHeadlessFragment) fragmentManager.findFragmentByTag(ComposerHeadlessFragment.TAG);
        if (composerHeadlessFragment == null) {
            composerHeadlessFragment = new ComposerHeadlessFragment();
            fragmentManager.beginTransaction().add(composerHeadlessFragment, ComposerHeadlessFragment.TAG).commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createConversationsHeadlessFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // Same find-or-add pattern as the composer fragment, keyed by the conversations fragment's
        // own tag.
        conversationsHeadlessFragment = (ConversationsHeadlessFragment) fragmentManager.findFragmentByTag(ConversationsHeadlessFragment.TAG);
        if (conversationsHeadlessFragment == null) {
            conversationsHeadlessFragment = new ConversationsHeadlessFragment();
            fragmentManager.beginTransaction().add(conversationsHeadlessFragment, ConversationsHeadlessFragment.TAG).commit();
        }

    }

    private void initialiseSDK() {

        // Get conversation details from the intent
        Intent intent = getIntent();
        Bundle data = intent.getExtras();

        // A conversation may be absent from the extras; it is then replaced by a default-built one
        // so displaySDK can still read its id and read flag.
        Conversation conversation = data.getParcelable("CreateConversation");
        boolean shouldDisplayComposer = data.getBoolean("CreateComposer");
        shouldDisplaySessionError = data.getBoolean("error");

        // Display the appropriate SDK view
        if (conversation == null) {
            conversation = new Conversation.Builder().build();
        }

        displaySDK(shouldDisplayComposer, conversation, false, "");
    }

    private void restoreSDK(Bundle savedInstanceState) {

        //get all data/ set up view from instance state bundle
        conversationsManager.setConversationList((ConversationList) savedInstanceState.getParcelable(CONVERSATIONS_STORED));
        Conversation conversation = savedInstanceState.getParcelable(CONVERSATION_DISPLAYED);
        shouldDisplaySessionError = savedInstanceState.getBoolean(SESSION_ERROR);
        boolean shouldDisplayComposer = savedInstanceState.getBoolean(COMPOSER_DISPLAYED);
        displaySDK(shouldDisplayComposer, conversation, true, savedInstanceState.getString(COMPOSER_USER_INPUT));
        // Set after displaySDK so the saved flag overrides the true value displaySDK sets on its
        // inbox branch; the inbox is then refreshed for conversations that arrived meanwhile.
        isInboxEntryPoint = savedInstanceState.getBoolean(INBOX_ENTRY_POINT);
        conversationsManager.checkForNewConversations();
    }

    /**
     * Chooses one view by priority: error, then composer (only if inbound messages are enabled),
     * then inbox for an empty id, then small announcement, then a restored conversation, then a
     * conversation by id. Example: CreateComposer true with inbound messages disabled and an empty
     * id falls through to the inbox.
     */
    private void displaySDK(boolean shouldDisplayComposer, Conversation conversation, boolean restored, String userInput) {

        // Display the appropriate SDK view

        //Error during login
        if (shouldDisplaySessionError) {
            displayError();

            //When viewing Inbound conversation or new conversation
        } else if (shouldDisplayComposer && AppDetails.getInstance(this).getFeatures().isInbound_messages(this)) {
            displayComposerWithID(conversation.getId(), conversation.getRead());
            // On restore, the composer gets back its conversation and the text the user had typed.
            if (restored) { //pass in user input saved if any
                composerManager.setConversation(conversation);
                composerManager.setUserInput(userInput);
            }
            //when navigating from launcher intent
        } else if (conversation.getId().isEmpty()) {
            isInboxEntryPoint = true;
            displayConversations();
            // determine if currently displaying small announcement message
        } else if (checkIfSmallAnnouncement(conversation)) {
            displaySmallAnnouncement(conversation);
            // Configuration changed
        } else if (restored) {
            // A restored existing conversation reuses the saved conversation object instead of
            // configuring the composer by id.
            currentState = State.CONVERSATION;
            composerManager.setConversation(conversation);
            composerManager.setUserInput(userInput);
            animateInComposer();
        } else {
            displayComposerWithID(conversation.getId(), conversation.getRead());
        }
    }


    @Override
    public void onPause() {
        screenLocked = PresentationManager.getInstance().isScreenLocked();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the inbox list, the composer's conversation, its parts and typed text, plus flags
        // that restoreSDK reads back.
        savedInstanceState.putParcelable(CONVERSATIONS_STORED, conversationsManager.getConversationList());

        savedInstanceState.putParcelable(CONVERSATION_DISPLAYED, composerManager.getConversation());

        savedInstanceState.putParcelableArrayList(COMPOSER_MESSAGE_LIST, composerManager.getConversationParts());

        // Recomputed at save time, so a session that ended while the screen was open makes the
        // recreated activity show the error view.
        shouldDisplaySessionError = !CredentialStore.doesSessionExist();
        savedInstanceState.putBoolean(SESSION_ERROR, shouldDisplaySessionError);

        savedInstanceState.putBoolean(INBOX_ENTRY_POINT, isInboxEntryPoint);

        // A CONVERSATION state saves false here, so on restore displaySDK reaches its
        // restored-conversation branch instead of the composer branch.
        savedInstanceState.putBoolean(COMPOSER_DISPLAYED, checkIfComposerDisplayed());

        //get user input if any
        savedInstanceState.putString(COMPOSER_USER_INPUT, composerManager.getUserInput());

        getChangingConfigurations();
        super.onSaveInstanceState(savedInstanceState);
    }

    private boolean checkIfComposerDisplayed() {
        return currentState == State.COMPOSER;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the latest user-visible comment has style "small-announcement" and is flagged
     * as currently displayed.
     */
    private boolean checkIfSmallAnnouncement(Conversation conversation) {
        Message message = conversation.getLatest_user_visible_comment();
        if (message.getMessage_style().equals("small-announcement") && message.isCurrentlyDisplayedSmallAnnouncement()) {
            return true;
        }
        return false;
    }

    private void displaySmallAnnouncement(Conversation conversation) {
        // Clears the container background before the announcement is presented through the
        // composer manager.
        mContainerRootLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        composerManager.configureComposerManagerForSmallAnnouncement(conversation);
        currentState = State.SMALL_ANNOUNCEMENT;
        animateInComposer();
    }

    private void initialiseConversationsManager() {

        conversationsManager = new ConversationsManager(mConversationsRootLayout, this);
        conversationsManager.setHeadlessFragment(conversationsHeadlessFragment);

        ListView listView = (ListView) mConversationsRootLayout.findViewById(R.id.listView);

        // The adapter is bound to the manager's conversation list, so the rows show what the
        // manager holds.
        InboxAdapter adapter = new InboxAdapter(this, R.layout.intercomsdk_inbox_row, conversationsManager.getConversationList().getConversations() );

        listView.setAdapter(adapter);

    }

    private void initialiseComposerManager() {

        composerManager = new ComposerManager(this);
        composerManager.setHeadlessFragment(composerHeadlessFragment);
    }

    /** ******************
     * VIEW MANAGEMENT
     * ******************* */

    private void displayConversations() {

        // When the composer is showing, it is dismissed first and the inbox is added and faded in
        // only when that transition completes; otherwise the inbox is faded in and added at once.
        currentState = State.INBOX;
        conversationsManager.updateInbox();
        displayAppName();

        if (composerManager.isDisplayed()) {

            composerManager.presentComposer(false, fast_transition_speed, mContainerRootLayout, new IntercomTransitionListener() {
                @Override
                public void onComplete() {
                    mContainerRootLayout.addView(mConversationsRootLayout);
                    // The composer button is enabled again once the inbox is back in the
                    // container.
                    conversationsManager.getComposerButton().setEnabled(true);
                    conversationsManager.containerLayout.animate().alpha(1f).setDuration(fast_transition_speed).setListener(null);
                }
            });

        } else {
            conversationsManager.containerLayout.animate().alpha(1f).setDuration(slow_transition_speed).setListener(null);
            mContainerRootLayout.addView(mConversationsRootLayout);
        }
    }

    @Override
    public void loadComposer(Context ctx) {

        // A freshly built conversation supplies the id for a new composer, marked as read.
        Conversation newConversation = new Conversation.Builder().build();

        composerManager.configureComposerWithID(newConversation.getId(), true);

        displayComposer();

    }

    @Override
    public void loadComposer(Context ctx, String convoID, boolean isRead) {
        displayComposerWithID(convoID, isRead);
    }

    @Override
    public void loadInbox(Context ctx) {
        displayConversations();
    }

    private void displayComposer() {

        currentState = State.COMPOSER;

        animateInComposer();
    }

    /**
     * *******************
     * VIEW METHODS
     * *******************
     */


    private void displayAppName() {
        TextView appNameText = (TextView) mConversationsRootLayout.findViewById(R.id.appTitleText);
        appNameText.setText(AppDetails.getInstance(this).getName());
        // The font is loaded from the assets folder on every call.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        appNameText.setTypeface(tf);
    }

    private void displayError() {

        // Shows the inbox layout in its session-error form rather than the composer.
        displayAppName();
        conversationsManager.displayAsSessionError();
        conversationsManager.containerLayout.animate().alpha(1f).setDuration(slow_transition_speed).setListener(null);
        mContainerRootLayout.addView(mConversationsRootLayout);
    }

    private void animateInComposer() {

        // If the inbox is on screen it fades out first, then the composer is presented and the
        // inbox view is removed only after that transition completes; otherwise the composer
        // appears on its own at the slow speed.
        if (mConversationsRootLayout.isShown()) {
            conversationsManager.containerLayout.animate().alpha(0f).setDuration(fast_transition_speed).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    composerManager.presentComposer(true, fast_transition_speed, mContainerRootLayout, new IntercomTransitionListener() {
                        @Override
                        public void onComplete() {
                            mContainerRootLayout.removeView(mConversationsRootLayout);
                        }
                    });
                }
            });

        } else {
            composerManager.presentComposer(true, slow_transition_speed, mContainerRootLayout, null);
        }
    }

    private void displayComposerWithID(String convoID, boolean read) {

        // An empty id opens a composer for a new conversation; any other id opens that existing
        // conversation.
        if (convoID.isEmpty()){
            currentState = State.COMPOSER;
        } else {
            currentState = State.CONVERSATION;
        }
        composerManager.configureComposerWithID(convoID, read);
        animateInComposer();
    }

    @Override
    public void closeSDK(Context ctx) {

        // Fetched again if missing so closingSDK is always reported before finish.
        if (serviceListener == null) {
            serviceListener = PresentationManager.getInstance();
        }
        serviceListener.closingSDK();
        finish();
    }

    @Override
    public void loadBigAnnouncement(Context ctx) {

        mContainerRootLayout.setBackgroundColor(getResources().getColor(R.color.intercomsdk_inbox_cell_colour));
        // Fades the container in from transparent to opaque over 200 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(200);
        mContainerRootLayout.findViewById(R.id.container_root).setAnimation(alphaAnimation);
    }

    @Override
    public void updateConversationAsRead(String conversationID) {
        // Guards against a callback arriving before the managers are built.
        if (conversationsManager != null) {
            conversationsManager.markConversationAsRead(conversationID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Marks the SDK as showing on each resume and checks for new conversations.
        screenLocked = PresentationManager.getInstance().isScreenLocked();
        PresentationManager.getInstance().setShowingSDK(true);
        conversationsManager.checkForNewConversations();
        super.onResume();
    }

    @Override
    public void onStop() {

        // The showing flag is cleared only when the screen is not locked, so stopping because of a
        // screen lock leaves it set.
        if (!PresentationManager.getInstance().isScreenLocked()) {
            PresentationManager.getInstance().setShowingSDK(false);
        }

            // Stops both fragments' timed updates whenever the activity is no longer visible.
            composerHeadlessFragment.killTimedUpdate();
            conversationsHeadlessFragment.killTimedUpdate();

        super.onStop();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void sendLWRResponse(LWR response) {
        // The reply is sent for the conversation currently loaded in the composer.
        composerHeadlessFragment.sendLWRResponse(response, composerManager.getConversationID());
    }

    @Override
    public void onBackPressed() {

        // Opened from the inbox: back leaves the composer, resets it, stops its updates and
        // returns to the inbox.
        if (composerManager.isDisplayed() && isInboxEntryPoint) {
            composerManager.resetComposer();
            composerHeadlessFragment.killTimedUpdate();
            displayConversations();

        } else if (mContainerRootLayout.isShown() || composerManager.isDisplayed() && !isInboxEntryPoint) {
            conversationsHeadlessFragment.killTimedUpdate();
            serviceListener.closingSDK();
            super.onBackPressed();
        }
    }
}
