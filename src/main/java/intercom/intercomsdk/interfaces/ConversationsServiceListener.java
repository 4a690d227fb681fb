package intercom.intercomsdk.interfaces;

/**
 * Told when the Messenger closes.
 */
public interface ConversationsServiceListener {

    void closingSDK();
}
