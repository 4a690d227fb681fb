package intercom.intercomsdk.presentation;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response;

import intercom.intercomsdk.activities.ConversationsActivity;
import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.enums.IntercomPresentationMode;
import intercom.intercomsdk.interfaces.ConversationsServiceListener;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.ConversationList;
import intercom.intercomsdk.models.Message;
import intercom.intercomsdk.models.User;

/**
 * Presents unread messages while the Messenger is closed, as a chathead in a corner of the
 * screen or, for a small announcement, by opening the Messenger on it. It also opens the
 * Messenger, and owns the handler of the Messenger's timed updates.
 */
public class PresentationManager implements ConversationsServiceListener {

    private static final String PRESENTATION_MODE = "PresentationMode";
    private static PresentationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showingSDK = false;
    private TextView chathead;

    private PresentationManager(Context context) {
        this.context = context;
    }

    /**
     * Get the instance of the class for Application lifetime.
     *
     * @param context The application context.
     * @return the instance of this class.
     */
    public static synchronized PresentationManager getInstance(Context context) {
        // Only the first call builds the instance. Later calls ignore the context argument.
        if (instance == null) {
            instance = new PresentationManager(context);
        }
        return instance;
    }

    /**
     * Get the instance of the class for Application lifetime.
     *
     * @return the instance of this class.
     * @throws IllegalStateException if the class was not initialized yet
     */
    public static synchronized PresentationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(PresentationManager.class.getSimpleName());
        }
        return instance;
    }

    /**
     * @return the main thread's handler, which runs the Messenger's timed updates
     */
    public Handler getHandler() {
        return handler;
    }

    public boolean isScreenLocked() {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * @param showingSDK whether the Messenger is on screen; while it is, no chathead shows
     */
    public void setShowingSDK(boolean showingSDK) {
        this.showingSDK = showingSDK;
        if (showingSDK) {
            killChathead();
        }
    }

    @Override
    public void closingSDK() {
        showingSDK = false;
        checkForUnreadConversations();
    }

    /**
     * @param conversation conversation to open, or null for the inbox
     * @param composer whether to open the composer on a new conversation
     * @return the intent that opens the Messenger; it opens on the error view without a session
     */
    public Intent getSDKIntent(Conversation conversation, boolean composer) {
        Intent intent = new Intent(context, ConversationsActivity.class);
        intent.putExtra("CreateConversation", conversation);
        intent.putExtra("CreateComposer", composer);
        intent.putExtra("error", !CredentialStore.doesSessionExist());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void openSDK(Conversation conversation, boolean composer) {
        context.startActivity(getSDKIntent(conversation, composer));
    }

    /**
     * @param mode the corner the chathead shows in, kept for later starts
     */
    public void setPresentationMode(IntercomPresentationMode mode) {
        SharedPreferences settings = context.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        settings.edit().putString(PRESENTATION_MODE, mode.name()).apply();
    }

    private IntercomPresentationMode getPresentationMode() {
        SharedPreferences settings = context.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        return IntercomPresentationMode.toPresentationModeEnum(settings.getString(PRESENTATION_MODE, null));
    }

    /**
     * With a session and the Messenger closed, presents the newest unread conversation.
     */
    public void checkForUnreadConversations() {
        if (!CredentialStore.doesSessionExist() || showingSDK) {
            return;
        }
        RequestManager.getInstance().doRequest().getConversations(true, new Response.Listener<ConversationList>() {
            @Override
            public void onResponse(ConversationList response) {
                if (response.getConversations().isEmpty() || showingSDK) {
                    return;
                }
                // The newest comes first.
                Conversation conversation = response.getConversations().get(0);
                Message message = conversation.getLatest_user_visible_comment();
                if ("small-announcement".equals(message.getMessage_style())) {
                    message.setCurrentlyDisplayedSmallAnnouncement(true);
                    openSDK(conversation, false);
                } else {
                    showChathead(conversation);
                }
            }
        }, null);
    }

    private void showChathead(final Conversation conversation) {
        killChathead();
        User responder = conversation.getLast_admin_responder();
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor(responder.getAvatar().getColor()));

        chathead = new TextView(context);
        chathead.setBackgroundDrawable(circle);
        chathead.setText(responder.getInitials());
        chathead.setTextColor(Color.WHITE);
        chathead.setGravity(Gravity.CENTER);
        chathead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                killChathead();
                openSDK(conversation, false);
            }
        });

        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        switch (getPresentationMode()) {
            case BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            default:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(chathead, params);
    }

    /**
     * Removes the chathead, if one shows.
     */
    public void killChathead() {
        if (chathead != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(chathead);
            chathead = null;
        }
    }
}
