package intercom.intercomsdk.interfaces;

import intercom.intercomsdk.models.ConversationList;

/**
 * Results of the inbox requests that ConversationsHeadlessFragment runs.
 */
public interface ConversationsHeadlessListener {

    /**
     * The inbox was loaded, or the timed poll answered.
     */
    void getConversationsSuccess(ConversationList response);

    /**
     * The inbox was loaded again after returning to it.
     */
    void updateConversationsSuccess(ConversationList response);

    /**
     * An older page arrived.
     */
    void pageConversationsSuccess(ConversationList response);

    void pagingError();

    void conversationsError();
}
