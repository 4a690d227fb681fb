package intercom.intercomsdk.interfaces;

import android.content.Context;

/**
 * What the inbox asks of the screen that holds it.
 */
public interface ConversationsManagerListener {

    /**
     * Open the composer on a new conversation.
     */
    void loadComposer(Context context);

    /**
     * Open the conversation with this id.
     */
    void loadComposer(Context context, String conversationID, boolean isRead);

    /**
     * Close the Messenger.
     */
    void closeSDK(Context context);
}
