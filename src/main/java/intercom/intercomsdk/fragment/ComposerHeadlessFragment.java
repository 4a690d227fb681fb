/*
 * Runs conversation-screen network work from a retained fragment that has no view. Each public
 * action sends one request through RequestManager and hands the result or error to the
 * ComposerHeadlessListener. That listener must be set before any response arrives, because every
 * callback calls it directly. The conversation id from the last fetch or reply is kept and reused
 * by markAsRead and by the delayed update fetch, which runs on PresentationManager's handler.
 */
package intercom.intercomsdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.interfaces.ComposerHeadlessListener;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.LWR;
import intercom.intercomsdk.models.Message;
import intercom.intercomsdk.presentation.PresentationManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ComposerHeadlessFragment extends Fragment {

    public static final String TAG = "ComposerHeadlessFragment";
    /**
     * Receives every success and error below; it is null until setHeadlessListener is called.
     */
    private ComposerHeadlessListener headlessListener;
    /**
     * Created once in onCreate; removeCallbacks matches by instance, so the same object must be
     * posted and removed.
     */
    private Runnable updateConversationRunnable;
    /**
     * True from startNewConversation until that request's success or error callback runs; callers
     * read it through isStartingConversation.
     */
    private boolean startingConversation = false;
    /**
     * Set by getConversationByID and replyToConversation and read by markAsRead and the update
     * runnable, so it is null until one of those setters has run.
     */
    private String conversationID;


    public void setHeadlessListener(ComposerHeadlessListener headlessListener) {
        this.headlessListener = headlessListener;
    }

    public boolean isStartingConversation() {
        return this.startingConversation;
    }

    public void setStartingConversation(boolean startingConversation) {
        this.startingConversation = startingConversation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps conversationID, the flag and the runnable across
        // configuration changes, so responses still reach this object.
        setRetainInstance(true);

        // conversationID is read when the runnable runs, not when it is built, so it fetches
        // whichever conversation was set last.
        updateConversationRunnable = new Runnable() {
            @Override
            public void run() {
                RequestManager.getInstance().doRequest().getConversationByID(conversationID, getConversationUpdateSuccessListener(), errorListener());
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void killTimedUpdate() {
        // Drops a pending update that has not started yet; a request already sent still calls
        // back.
        PresentationManager.getInstance().getHandler().removeCallbacks(updateConversationRunnable);
    }

    public void checkConversationUpdates() {
        // Cancelling first leaves at most one pending update. 20000 ms is 20 seconds, and the
        // runnable does not re-post itself, so each call schedules exactly one fetch.
        killTimedUpdate();
        PresentationManager.getInstance().getHandler().postDelayed(updateConversationRunnable, 20000L);
    }

    public void getConversationByID(String id) {
        conversationID = id;
        RequestManager.getInstance().doRequest().getConversationByID(conversationID, getFullConversationSuccessListener(), errorListener());
    }

    public void startNewConversation(String msgBody, int position) {
        // Set before the request, so the flag is already true when this returns; position goes to
        // the error callback to identify the failed message.
        startingConversation = true;
        RequestManager.getInstance().doRequest().startNewConversation(msgBody, startConversationSuccessListener(), replyToConversationErrorListener(position));
    }

    public void replyToConversation(String conversationID, String msgBody, Message message, int position) {
        // Storing the id here points later markAsRead calls and update fetches at this
        // conversation.
        this.conversationID = conversationID;
        RequestManager.getInstance().doRequest().replyToConversationWithID(this.conversationID, msgBody, replyToConversationSuccessListener(message), replyToConversationErrorListener(position));
    }

    public void markAsRead() {
        RequestManager.getInstance().doRequest().markConversationAsRead(conversationID, markConversationSuccessListener(), errorListener());
    }

    public Response.Listener<Conversation> getFullConversationSuccessListener() {
        return new Response.Listener<Conversation>() {
            @Override
            public void onResponse(Conversation conversation) {
                headlessListener.getFullConversationSuccess(conversation);
            }
        };
    }

    public Response.Listener<Conversation> startConversationSuccessListener() {
        return new Response.Listener<Conversation>() {
            @Override
            public void onResponse(Conversation response) {
                // The flag is cleared only after the listener returns, so during
                // startConversationSuccess isStartingConversation still reports true.
                headlessListener.startConversationSuccess(response);
                startingConversation = false;
            }
        };
    }

    public Response.Listener<Message> replyToConversationSuccessListener(final Message message) {
        return new Response.Listener<Message>() {
            @Override
            public void onResponse(Message response) {
                // Passes the local message captured at request time together with the server's
                // reply, so the listener receives both.
                headlessListener.replyConversationSuccess(message, response);
            }
        };
    }

    public Response.ErrorListener replyToConversationErrorListener(final int position) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                headlessListener.replyError(position);
                // Shared by start and reply failures; either way the flag ends up false.
                startingConversation = false;
            }
        };
    }

    /**
     * Error route for fetch, mark-as-read, LWR and timed update requests.
     */
    public Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                headlessListener.conversationError(error);
            }
        };
    }

    public Response.Listener<Conversation> markConversationSuccessListener() {
        return new Response.Listener<Conversation>() {
            @Override
            public void onResponse(Conversation response) {
                headlessListener.markConversationSuccess(response);
            }
        };
    }

    public void sendLWRResponse(LWR lwr, String conversation_id) {
        // Uses the conversation_id argument rather than the stored conversationID, and leaves the
        // stored id unchanged.
        RequestManager.getInstance().doRequest().sendLWRResponse(conversation_id, lwr.getType(), lwr.getOption(), sendLWRListener(), errorListener());
    }

    public Response.Listener<Conversation> sendLWRListener() {
        return new Response.Listener<Conversation>() {
            @Override
            public void onResponse(Conversation response) {
                headlessListener.lwrSuccess(response);
            }
        };
    }

    /**
     * Only the update runnable uses this, so timed refreshes reach updateConversationSuccess
     * instead of getFullConversationSuccess.
     */
    private Response.Listener<Conversation> getConversationUpdateSuccessListener() {
        return new Response.Listener<Conversation>() {
            @Override
            public void onResponse(Conversation response) {
                headlessListener.updateConversationSuccess(response);
            }
        };
    }

}
