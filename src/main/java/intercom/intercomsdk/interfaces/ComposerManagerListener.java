package intercom.intercomsdk.interfaces;

import android.content.Context;

/**
 * What the composer asks of the screen that holds it.
 */
public interface ComposerManagerListener {

    /**
     * Go back to the inbox.
     */
    void loadInbox(Context context);

    /**
     * Give the conversation the full background of an announcement.
     */
    void loadBigAnnouncement(Context context);

    /**
     * The conversation with this id has been marked read.
     */
    void updateConversationAsRead(String conversationID);
}
