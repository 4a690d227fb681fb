/*
 * Loads the conversation list from a retained fragment with no view. It sends requests through
 * RequestManager and routes results to the ConversationsHeadlessListener, which must be set before
 * responses arrive because every callback calls it. Initial loads, refreshes and pages each have
 * their own success listener, so the receiver can tell them apart. A timed check posts a single
 * load to PresentationManager's handler after 20 seconds and reports through
 * getConversationsSuccess, and error listeners notify first, then log the HTTP response when there
 * is one.
 */
package intercom.intercomsdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.interfaces.ConversationsHeadlessListener;
import intercom.intercomsdk.models.ConversationList;
import intercom.intercomsdk.presentation.PresentationManager;

import java.util.Map;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConversationsHeadlessFragment extends Fragment {

    public final static String TAG = "ConversationsHeadlessFragment";
    private ConversationsHeadlessListener headlessListener;
    /**
     * Built once in onCreate and exposed by getUpdateInboxRunnable; posting and removal match by
     * this instance.
     */
    private Runnable updateInboxRunnable;

    public ConversationsHeadlessFragment() {
        // Required empty public constructor
    }

    public void setHeadlessListener(ConversationsHeadlessListener headlessListener) {
        this.headlessListener = headlessListener;
    }

    public ConversationsHeadlessListener getHeadlessListener() { return headlessListener; }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its listener and its runnable across configuration changes.
        setRetainInstance(true);

        updateInboxRunnable = new Runnable() {
            @Override
            public void run() {
                // Same request as getConversations, so a timed check is reported as an initial
                // load, not an update.
                RequestManager.getInstance().doRequest().getConversations(false, getConversationsReqSuccessListener(), errorListener());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public Runnable getUpdateInboxRunnable() {
        return updateInboxRunnable;
    }

    public void killTimedUpdate() {
        // Removes only a pending run; a request already sent still calls back.
        PresentationManager.getInstance().getHandler().removeCallbacks(updateInboxRunnable);
    }

    public void checkForNewConversations() {
        // Cancelling and then posting keeps at most one pending check; nothing re-posts it, so
        // each call schedules one load.
        killTimedUpdate();
        PresentationManager.getInstance().getHandler().postDelayed(updateInboxRunnable, 20000L);
    }

    public void getConversations() {
        RequestManager.getInstance().doRequest().getConversations(false, getConversationsReqSuccessListener(), errorListener());
    }

    /**
     * Same request as getConversations; only the callback differs, going to
     * updateConversationsSuccess.
     */
    public void updateConversations() {
        RequestManager.getInstance().doRequest().getConversations(false, getUpdateConversationsReqSuccessListener(), errorListener());
    }

    /**
     * Routes initial loads and timed checks to getConversationsSuccess.
     */
    public Response.Listener<ConversationList> getConversationsReqSuccessListener() {
        return new Response.Listener<ConversationList>() {
            @Override
            public void onResponse(ConversationList response) {
                headlessListener.getConversationsSuccess(response);
            }
        };
    }

    private Response.Listener<ConversationList> getUpdateConversationsReqSuccessListener() {
        return new Response.Listener<ConversationList>() {
            @Override
            public void onResponse(ConversationList response) {
                headlessListener.updateConversationsSuccess(response);
            }
        };
    }


    /**
     * Routes results to pageConversationsSuccess.
     */
    public Response.Listener<ConversationList> getConversationsPageReqSuccessListener() {
        return new Response.Listener<ConversationList>() {
            @Override
            public void onResponse(ConversationList response) {
                headlessListener.pageConversationsSuccess(response);
            }
        };
    }

    public Response.ErrorListener pageErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener is told before any logging, and also when error or its
                // networkResponse is null, as with failures that got no HTTP reply.
                headlessListener.pagingError();
                if (error != null && error.networkResponse != null) {
                    Log.i("API", "Error Response: " + error.networkResponse.toString() + " and message " + error.getMessage());
                    // Each header is logged as a debug tag with an empty message.
                    for (Map.Entry<String, String> s : error.networkResponse.headers.entrySet()) {
                        Log.d(s.getKey() + " " + s.getValue(), "");
                    }
                    // Decoding and the JSON parse may throw; the exception is swallowed so the
                    // status code and stack trace are still logged.
                    try {
                        Log.d("error data " + new String(error.networkResponse.data, "utf-8"), "UTF-8");

                        new JSONObject(new String(error.networkResponse.data, "utf-8"));

                    } catch (Exception ex) { }
                    Log.d("Error status code " + error.networkResponse.statusCode, "STATUS CODE");
                    error.printStackTrace();
                }
            }
        };
    }

    /**
     * Private route for list loads, refreshes and timed checks; it logs like pageErrorListener but
     * tags headers with HEADERS.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                headlessListener.conversationsError();
                if (error != null && error.networkResponse != null) {
                    Log.i("API", "Error Response: " + error.networkResponse.toString() + " and message " + error.getMessage());
                    for (Map.Entry<String, String> s : error.networkResponse.headers.entrySet()) {
                        Log.d(s.getKey() + " " + s.getValue(), "HEADERS");
                    }
                    try {
                        Log.d("error data " + new String(error.networkResponse.data, "utf-8"), "UTF-8");

                        // A body that is not valid JSON throws here and lands in the empty catch.
                        new JSONObject(new String(error.networkResponse.data, "utf-8"));

                    } catch (Exception ex) { }
                    Log.d("Error status code " + error.networkResponse.statusCode, "STATUS CODE");
                    error.printStackTrace();
                }
            }
        };
    }
}
