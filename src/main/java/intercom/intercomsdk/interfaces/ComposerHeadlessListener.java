package intercom.intercomsdk.interfaces;

import com.android.volley.VolleyError;

import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.Message;

/**
 * Results of the conversation requests that ComposerHeadlessFragment runs.
 */
public interface ComposerHeadlessListener {

    void getFullConversationSuccess(Conversation conversation);

    void startConversationSuccess(Conversation conversation);

    /**
     * @param message the pending message that was sent
     * @param response the message as the server stored it
     */
    void replyConversationSuccess(Message message, Message response);

    /**
     * @param position position of the pending message that was not sent
     */
    void replyError(int position);

    void conversationError(VolleyError error);

    void markConversationSuccess(Conversation conversation);

    void lwrSuccess(Conversation conversation);

    /**
     * The timed poll answered.
     */
    void updateConversationSuccess(Conversation conversation);
}
