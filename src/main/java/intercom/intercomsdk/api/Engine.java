package intercom.intercomsdk.api;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import intercom.intercomsdk.Intercom;
import intercom.intercomsdk.R;
import intercom.intercomsdk.credentialstore.CredentialStore;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.models.Config;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.ConversationList;
import intercom.intercomsdk.models.Message;
import intercom.intercomsdk.user.DeviceData;
import intercom.intercomsdk.utilities.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Engine handles API calls, using credentials from the CredentialStore and data from the device environment.
 */
public class Engine {
    private RequestQueue mRequestQueue;
    /**
     * Base URL for the Intercom Mobile API, or the setting intercom.api.url
     */
    private static final String baseUrl = System.getProperty("intercom.api.url", "https://mobileapi-v2.intercom.io/");
    private boolean isPinging = false;
    private boolean isRetryingSession = false;

    // One boxed instance: Volley matches tags by identity, and 1000 is outside the Integer cache.
    public static final Integer CANCELLABLE_TAG = 1000;
    private ImageLoader mImageLoader;
    private Context context;
    private static final String VERSION_NUMBER = "0.8.5";
    /**
     * A 20000 ms timeout with 0 retries means each request is tried exactly once.
     */
    private static final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000,0,0); // 20 secs, 0 retries, no backoff multiplier

    /**
     * Initialises the engine. The queue handles API calls, and is asynchronous.
     * @param ctx Context used for the request queue and device data.
     */
    public Engine(Context ctx) {
        context = ctx;
        // The queue is built on the application context, so it does not depend on the lifetime of
        // the ctx passed in.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        if (Utils.isMessagingSDKEnabled()) {
            // When messaging is disabled, no image loader is created and getImageLoader returns
            // null.
            mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Helper method for sending requests to the server. Used internally by each API method.
     * @param httpMethod HTTP method - e.g. GET, POST
     * @param url URL string to use
     * @param clazz Class of the model to convert the JSON response to
     * @param headers Headers for the request
     * @param params Parameters for the request
     * @param listener Callback for success
     * @param errorListener Callback for errors
     * @param <T> Model type for the request
     */
    private <T> void makeRequest(int httpMethod, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        GsonRequest<T> request;
        if (httpMethod == Request.Method.GET) {
            // For GET, the params go into the query string and are also handed to the request.
            // Other methods send them as a JSON object body instead.
            url = addParamsToURL(url, params);
            request = new GsonRequest<T>(httpMethod, url, clazz, headers, params, listener, errorListener);
        } else {
            JSONObject body = new JSONObject(params);
            request = new GsonRequest<T>(httpMethod, url, clazz, headers, body, listener, errorListener);
        }

        addToQueue(request);
    }

    /**
     * Adds a request to the queue.
     * @param request Request to add
     */
    public void addToQueue(Request request) {
        // A fresh policy is set with the same values as retryPolicy.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,0,0)); // 20 secs, 0 retries, no backoff multiplier
        // Only requests that get this tag are cancelled by cancelPendingRequests(CANCELLABLE_TAG).
        // The video, tracking, events and push-key requests are queued without it.
        request.setTag(CANCELLABLE_TAG);
        // Responses may be served from the Volley cache for any request queued through this
        // method.
        request.setShouldCache(true);
        mRequestQueue.add(request);
    }

    /**
     * Pings the Vimeo API to retrieve a Vimeo video
     *
     * @param vimeoID ID of the Vimeo video
     * @param successListener Callback for success
     * @param errorListener Callback for errors
     */
    public void getVimeoVideo(String vimeoID, Response.Listener<JSONArray> successListener, Response.ErrorListener errorListener) {
        // The id is appended to the path unencoded.
        String url = "http://vimeo.com/api/v2/video/" + vimeoID + ".json";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/vnd.vimeo.video");
        headers.put("Accept", "application/vnd.vimeo.video");

        IntercomJsonArrayRequest jARequest = new IntercomJsonArrayRequest(url, headers, successListener, errorListener);
        jARequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jARequest);
    }

    /**
     * Pings the Wistia API to retrieve a Wistia video
     *
     * @param wistiaID ID of the Wistia video
     * @param successListener Callback for success
     * @param errorListener Callback for errors
     */
    public void getWistiaVideo(String wistiaID, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        // The id is appended to the embedded media URL unencoded.
        String url = "http://fast.wistia.com/oembed?url=http://home.wistia.com/medias/" + wistiaID;
        JSONObject params = new JSONObject();
        Map<String, String> headers = new HashMap<>();

        IntercomJsonObjectRequest jORequest = new IntercomJsonObjectRequest(Request.Method.GET, url, params, headers, successListener, errorListener);
        jORequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jORequest);
    }

    /**
     * Sends a GET request to an external tracking URL, ignoring the response.
     * @param url Full URL to load
     */
    public void hitTrackingUrl(String url) {
        // The tracking request is sent with no listeners, so its response and errors are not
        // observed.
        IntercomJsonObjectRequest jORequest = new IntercomJsonObjectRequest(Request.Method.GET, url, new JSONObject(), new HashMap<String, String>(), null, null);
        jORequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jORequest);
    }

    private String addParamsToURL(String url, Map<String, String> params) {
        // Keys and values are appended exactly as given, and a trailing "&" is left. For example,
        // {a=1, b=2} turns "users" into "users?a=1&b=2&", and an empty map gives "users?". Any
        // value that needs escaping must be encoded before it gets here.
        url += "?";
        for (Map.Entry<String, String> param : params.entrySet()) {
            url += param.getKey() + "=" + param.getValue() + "&";
        }
        return url;
    }

    /**
     * Encodes a basic auth header.
     *
     * @param user Username, i.e. the Client UUID
     * @param pass Password, i.e. the auth key
     * @return A correctly formatted Basic Auth header
     */
    private String getBasicAuth(String user, String pass) {
        // NO_WRAP keeps the header on one line. For example, user "a" with pass "b" gives "Basic
        // YTpi".
        return "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP);
    }


    /**
     * Registers a anonymous user to Intercom
     * @param context Context to use
     * @param successListener Callback for success
     */
    public void beginAnonSession(Context context, final Intercom.IntercomEventListener successListener) {
        HashMap<String, Object> attributes = new HashMap<>();
        // An anonymous user is identified only by the generated device id.
        attributes.put("user_id", Utils.generateDeviceId(context));
        beginSession(attributes, context, successListener);
    }

    /**
     * Registers a user to Intercom with the supplied attributes, or updates their details if they are already registered
     * to Intercom.
     *
     * @param attributes Attributes to pass to the users end point
     * @param context Context to use
     * @param successListener Callback for success
     */
    public void beginSession(final HashMap<String, Object> attributes, final Context context, final Intercom.IntercomEventListener successListener) {

        // Only one session ping runs at a time. A call made while one is in flight is not queued:
        // its listener is told at once that it completed with no error, and its attributes are
        // never sent.
        if (isPinging) {
            if (successListener != null) {
                successListener.onComplete(null);
            }
            return;
        }
        isPinging = true;
        updateUser(attributes, true, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing id only prints a stack trace. The stored user id keeps its old
                    // value and the rest of the response is still handled.
                    CredentialStore.setIntercomUserId(response.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getString throws when the key is absent, and that exception is how the dialog
                // gets skipped. Its value is never read.
                try {
                    // the dialog is only shown when the response contains this key
                    response.getString("is_first_request");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setTitle(context.getString(R.string.intercomsdk_congratulations));
                    alertDialog.setMessage(context.getString(R.string.intercomsdk_activated_key_message));
                    alertDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // A response without config is ignored without any log here. The listener is
                    // still told the session completed.
                    Config config = new Gson().fromJson(response.getString("config"), Config.class);
                    config.setContext(context);
                    config.store();

                    AppDetails app = AppDetails.getInstance(context);
                    app.storeDetails(config.getApp());
                } catch (JSONException e) {}

                // The listener is notified before the flag is cleared. A beginSession call made
                // from inside onComplete is therefore answered at once by the guard.
                if (successListener != null) {
                    successListener.onComplete(null);
                }
                isPinging = false;
                isRetryingSession = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
                if (error.networkResponse !=null && error.networkResponse.statusCode == 401 && !isRetryingSession) {
                    // A 401 leads to one token request built from the stored app id and API
                    // key. If that request succeeds, the whole session is begun again once with
                    // the same attributes and listener; a 401 on that retry is reported.
                    requestAccessToken(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A token response without access_token is only printed. The listener
                            // is not called, so the caller never hears back.
                            try {
                                CredentialStore.setAccessToken(response.getString("access_token"));
                                isRetryingSession = true;
                                beginSession(attributes, context, successListener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", error.toString());
                            if (successListener != null) {
                                successListener.onComplete(error.toString());
                            }
                        }
                    });
                } else {
                    if (successListener != null) {
                        successListener.onComplete(error.toString());
                    }
                }
                // The flag is cleared as soon as the token request is queued, not when it
                // finishes. Without this, the beginSession call made after the new token arrives
                // would hit the guard and report completion without sending anything.
                isPinging = false;
                isRetryingSession = false;
            }
        });
    }

    /**
     * Makes a request to update the user attributes on the Intercom servers.
     * @param attributes Attributes to submit to the users end point
     * @param successListener Callback for success
     * @param errorListener Callback for errors
     */
    public void updateUser(Map<String, Object> attributes, Boolean updateLastRequest, Boolean includeConfig, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {

        JSONObject deviceData = null;
        if (updateLastRequest) {
            HashMap<String, Object> deviceDataMap = DeviceData.generateDeviceData(context);
            if (deviceDataMap != null) {
                deviceData = new JSONObject(deviceDataMap);
            }
            if(attributes==null){
                attributes = new HashMap<>();
            }
            // The caller's map is changed in place here and when "id" is added below. A null map
            // is replaced only on this path.
            attributes.put("update_last_request_at", true);
        }
        // When there are no attributes or no app id, only a log line is written. No request is
        // sent and neither listener is ever called.
        if (attributes != null && CredentialStore.getAppId() != null) {
            JSONObject params = new JSONObject();
            if (!TextUtils.isEmpty(CredentialStore.getIntercomUserId())) {
                attributes.put("id", CredentialStore.getIntercomUserId());
            }
            JSONObject userParams = new JSONObject(attributes);
            try {
                if (deviceData != null) {
                    userParams.put("device_data", deviceData);
                }
                params.put("user", userParams);
                params.put("app_id", CredentialStore.getAppId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Asking for config makes the response carry the config that is stored below.
            if (includeConfig) {
                try {
                    params.put("config", true);
                } catch (JSONException e) {
                    Log.d("Error.Response", e.toString());
                }
            }

            // This must run before the no-op default below. Otherwise a null listener would be
            // replaced with one that throws away the returned config.
            if (successListener == null && includeConfig) {
                successListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Config config = new Gson().fromJson(response.getString("config"), Config.class);
                            config.setContext(context);
                            config.store();

                            AppDetails app = AppDetails.getInstance(context);
                            app.storeDetails(config.getApp());
                        } catch (JSONException e) {
                            Log.d("Error.MissingConfigData", "Config data did not return in ping operation");
                        }
                    }
                };
            }

            String url = baseUrl + "users";

            Map<String, String> mHeaders = new HashMap<>();
            String accessToken = CredentialStore.getAccessToken();
            // With no stored token, the request goes out without an Authorization header. A 401
            // reply is what leads beginSession to fetch a token.
            if (accessToken != null) {
                mHeaders.put("Authorization", "Bearer " + accessToken);
            }
            mHeaders.put("Content-Type", "application/json");
            mHeaders.put("Accept", "application/vnd.intercom.3C+json");
            mHeaders.put("User-Agent", "intercom-android/0.0.1");
            mHeaders.put("X-INTERCOM-AGENT", VERSION_NUMBER);

            // always include a success listener
            if (successListener == null) {
                successListener = new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // do nothing - response isn't handled
                    }
                };
            }

            // always include an error listener
            if (errorListener == null) {
                errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // do nothing - response isn't handled
                    }
                };
            }


            IntercomJsonObjectRequest jORequest = new IntercomJsonObjectRequest(Request.Method.POST, url, params, mHeaders, successListener, errorListener);
            jORequest.setRetryPolicy(retryPolicy);
            jORequest.setTag(CANCELLABLE_TAG);
            mRequestQueue.add(jORequest);

        } else {
            Log.d("Error.MissingData", "The attributes bundle or CredentialStore data are null");
        }
    }


    public void requestAccessToken(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener){
        // authorization header
        String appId = CredentialStore.getAppId();
        String apiKey = CredentialStore.getApiKey();
        // Same encoding as getBasicAuth, built from the stored app id and API key.
        String auth = "Basic " + Base64.encodeToString((appId + ":" + apiKey).getBytes(), Base64.NO_WRAP);

        // json body
        JSONObject params = new JSONObject();
        try {
            // Secure-mode data and its HMAC are sent only when both are available. Otherwise the
            // body carries just response_type.
            if(CredentialStore.isHMACAvailable()) {
                params.put("data", CredentialStore.getSecureModeData());
                params.put("hmac", CredentialStore.getSecureModeHmac());
            }
            params.put("response_type", "token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = baseUrl + "auth/tokens";
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", auth);
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/vnd.intercom.3C+json");
        headers.put("User-Agent", "intercom-android/0.0.1");
        headers.put("X-INTERCOM-AGENT", VERSION_NUMBER);

        IntercomJsonObjectRequest jORequest = new IntercomJsonObjectRequest(Request.Method.POST, url, params, headers, successListener, errorListener);
        jORequest.setRetryPolicy(retryPolicy);
        jORequest.setTag(CANCELLABLE_TAG);
        mRequestQueue.add(jORequest);
    }

    /**
     * Registers an event for the user
     * @param eventName The name of the event
     */
    public void logEvent(String eventName, Map<String, Object> eventData) {
        String url = baseUrl + "events";
        JSONObject params = new JSONObject();
        try {
            params.put("id", CredentialStore.getIntercomUserId());
            params.put("event_name", eventName);
            // The timestamp is in whole seconds. For example, 1700000000123 ms becomes 1700000000.
            params.put("created", System.currentTimeMillis() / 1000l);

            // Metadata is added only when eventData is non-null. Without it, the body has no
            // metadata key.
            if(eventData!=null){
                params.put("metadata", new JSONObject(eventData));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> mHeaders = new HashMap<>();
        String token = CredentialStore.getAccessToken();
        if (token != null) {
            mHeaders.put("Authorization", "Bearer " + token);
        }
        mHeaders.put("Content-Type", "application/json");
        mHeaders.put("Accept", "application/vnd.intercom.3C+json");
        mHeaders.put("User-Agent", "intercom-android/0.0.1");
        mHeaders.put("X-INTERCOM-AGENT", VERSION_NUMBER);

        // The response and any error are discarded, so callers cannot tell whether the event was
        // recorded.
        IntercomJsonObjectRequest jORequest = new IntercomJsonObjectRequest(Request.Method.POST, url, params, mHeaders,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // do nothing - response isn't handled
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // do nothing - response isn't handled
                    }
                }
        );
        jORequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jORequest);
    }

    /**
     * Cancels any requests with the matching tag.
     *
     * To cancel all requests, see {@link com.android.volley.RequestQueue#cancelAll(Object)}
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }


    /** Helpers **/

    private Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String accessToken = CredentialStore.getAccessToken();
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        // This agent value is "intercom-android-sdk/0.8.5". The users, auth and events requests
        // send the bare "0.8.5" instead.
        headers.put("X-INTERCOM-AGENT", "intercom-android-sdk"+"/"+VERSION_NUMBER);
        headers.put("Accept", "application/vnd.intercom.3C+json");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private Map<String, String> getConversationsParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", CredentialStore.getIntercomUserId());
        params.put("per_page", "10");
        params.put("type", "user");
        params.put("app_id", CredentialStore.getAppId());
        params.put("order", "latest_user_visible_comment_at");
        try {
            // The value is pre-encoded because addParamsToURL appends values verbatim.
            // "involving,last_avatar" becomes "involving%2Clast_avatar".
            params.put("display_options", URLEncoder.encode("involving,last_avatar", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The key is sent literally as "exclude[]". It is not encoded.
        params.put("exclude[]", "email");
        return params;
    }

    /** Conversations **/

    /**
     * Retrieves the latest 10 conversations, optionally filtering to return
     * unread conversations only by setting the unread parameter to true.
     *
     * If this request fails due to a 401 response, a new access token is requested and the session is begun again.
     * On failure the success listener is passed an empty ConversationList.
     *
     * @param unread boolean to indicate whether to get unread conversations only or not
     * @param successListener Callback to be notified upon a successful request, with the ConversationList as the
     *                        response object. If the request fails, this will be passed an empty ConversationList
     * @param errorListener Not used by this request
     */
    public void getConversations(Boolean unread, final Response.Listener<ConversationList> successListener, final Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations";
        Map<String, String> params = getConversationsParams();
        Map<String, String> headers = getHeaders();
        // unread=1 is added only when unread is true. Otherwise read and unread conversations are
        // both returned.
        if (unread) {
            params.put("unread", "1");
        }

        makeRequest(Request.Method.GET, url, ConversationList.Builder.class, headers, params,
                new Response.Listener<ConversationList.Builder>() {
                    @Override
                    public void onResponse(ConversationList.Builder builder) {
                        // Failures never reach errorListener. The retry listener below replies
                        // through successListener instead.
                        successListener.onResponse(builder.build());
                    }
                },
                getRetryConversationsListErrorListener(successListener));
    }

    /**
     * Retrieves the latest 10 conversations which are older than the timestamp supplied.
     *
     * If this request fails due to a 401 response, a new access token is requested and the session is begun again.
     * On failure the success listener is passed an empty ConversationList.
     *
     *
     * @param timestamp Only conversations before this timestamp are returned
     * @param successListener Callback to be notified upon a successful request, with the ConversationList as the
     *                        response object. If the request fails, this will be passed an empty ConversationList
     * @param errorListener Not used by this request
     */
    public void getConversationsBefore(long timestamp, final Response.Listener<ConversationList> successListener, final Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations";
        Map<String, String> params = getConversationsParams();
        Map<String, String> headers = getHeaders();
        // The timestamp is sent as given, so its unit must match what the conversations endpoint
        // expects.
        params.put("before", String.valueOf(timestamp));
        makeRequest(Request.Method.GET, url, ConversationList.Builder.class, headers, params,
                new Response.Listener<ConversationList.Builder>() {
                    @Override
                    public void onResponse(ConversationList.Builder builder) {
                        successListener.onResponse(builder.build());
                    }
                },
                getRetryConversationsListErrorListener(successListener));
    }

    /**
     * Retrieves a conversation by its ID
     *
     * @param conversationID Remote ID of the conversation to retrieve
     * @param successListener Callback to be notified upon a successful request, with the Conversation as the
     *                        response object.
     * @param errorListener An error handling callback, which will be notified of API errors
     */
    public void getConversationByID(String conversationID, final Response.Listener<Conversation> successListener, final Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations/" + conversationID;
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = getHeaders();
        params.put("app_id", CredentialStore.getAppId());

        makeRequest(Request.Method.GET, url, Conversation.Builder.class, headers, params,
                new Response.Listener<Conversation.Builder>() {
                    @Override
                    public void onResponse(Conversation.Builder builder) {
                        successListener.onResponse(builder.build());
                    }
                },
                errorListener);
    }

    /**
     * Replies to the conversation with supplied ID with the supplied message
     * @param conversationID Remote ID of the conversation to send the message to
     * @param message Message to send in the reply
     * @param successListener Callback for success
     * @param errorListener Callback for errors
     */
    public void replyToConversationWithID(String conversationID, String message, final Response.Listener<Message> successListener, final Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations/" + conversationID +"/reply";
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = getHeaders();
        params.put("app_id", CredentialStore.getAppId());
        params.put("type", "user");
        params.put("message_type", "comment");
        params.put("body", message);
        params.put("id", CredentialStore.getIntercomUserId());

        makeRequest(Request.Method.POST, url, Message.Builder.class, headers, params,
                new Response.Listener<Message.Builder>() {
                    @Override
                    public void onResponse(Message.Builder builder) {
                        successListener.onResponse(builder.build());
                    }
                }, errorListener);
    }

    /**
     * Begins a new conversation with the supplied message
     * @param message Message to send
     * @param successListener Callback for success
     * @param errorListener Callback for errors
     */
    public void startNewConversation(String message, final Response.Listener<Conversation> successListener, final Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations/";

        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = getHeaders();
        params.put("app_id", CredentialStore.getAppId());
        params.put("body", message);
        params.put("id", CredentialStore.getIntercomUserId());

        makeRequest(Request.Method.POST, url, Conversation.Builder.class, headers, params, new Response.Listener<Conversation.Builder>() {
            @Override
            public void onResponse(Conversation.Builder builder) {
                successListener.onResponse(builder.build());
            }
        }, errorListener);
    }

    /**
     * Marks the conversation as read.
     *
     * @param conversationID ID of the conversation
     * @param successListener Callback on receipt of a successful response from the API
     * @param errorListener Callback on receipt of an error response from the API
     */
    public void markConversationAsRead(String conversationID, final Response.Listener<Conversation> successListener, final Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations/" + conversationID + "/read";

        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = getHeaders();
        params.put("app_id", CredentialStore.getAppId());

        // The response is parsed straight into Conversation rather than through a Builder.
        makeRequest(Request.Method.POST, url, Conversation.class, headers, params, successListener, errorListener);
    }

    /** Messages **/

    /**
     * Sends a structured reply to the given conversation
     * @param conversationID ID of the conversation to reply to
     * @param replyType Type of the reply
     * @param messageID Reply option that was chosen
     * @param successListener Callback for success
     * @param errorListener Callback for error
     */
    public void sendLWRResponse(String conversationID, String replyType, String messageID, Response.Listener<Conversation> successListener, Response.ErrorListener errorListener) {
        String url = baseUrl + "conversations/" + conversationID + "/reply";
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = getHeaders();
        params.put("id", CredentialStore.getIntercomUserId());
        params.put("reply_type", replyType);
        params.put("reply_option", messageID);
        // No app_id is sent with this reply, unlike replyToConversationWithID. The response is
        // parsed straight into Conversation.
        makeRequest(Request.Method.POST, url, Conversation.class, headers, params, successListener, errorListener);
    }

    /** Other **/

    /**
     * Registers the users push/device token to the Intercom backend.
     *
     * @param regId Device/Push token
     * @param successListener Callback for success
     * @param errorListener Callback for errors
     */
    public void setPushKey(String regId, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        String url = baseUrl + "users";

        JSONObject params = new JSONObject();
        Map<String, String> headers = getHeaders();

        Map<String, Object> attributes = new HashMap<>();

        JSONObject deviceData = null;
        HashMap<String,Object> deviceDataMap = DeviceData.generateDeviceData(context);
        // device_token is attached only when device data could be generated. Otherwise the push
        // token is not sent at all.
        if (deviceDataMap != null) {
            deviceData = new JSONObject(deviceDataMap);
            try {
                deviceData.put("device_token", regId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        attributes.put("update_last_request_at", true);

        // Without an app id, only a log line is written. The request is still posted, but with an
        // empty JSON body.
        if(CredentialStore.getAppId()==null){
            Log.d("Error.MissingData", "The attributes bundle or CredentialStore data are null");
        } else {
            if (!TextUtils.isEmpty(CredentialStore.getIntercomUserId())) {
                attributes.put("id", CredentialStore.getIntercomUserId());
            }
            JSONObject userParams = new JSONObject(attributes);

            try {
                if (deviceData != null) {
                    userParams.put("device_data", deviceData);
                }
                params.put("user", userParams);
                params.put("app_id", CredentialStore.getAppId());
            } catch (JSONException e) {
                Log.e("IntercomSDK", "exception: " + e.getMessage());
            }
        }
        IntercomJsonObjectRequest jORequest = new IntercomJsonObjectRequest(Request.Method.POST, url, params, headers, successListener, errorListener);
        jORequest.setRetryPolicy(retryPolicy);
        mRequestQueue.add(jORequest);
    }

    private Response.ErrorListener getRetryConversationsListErrorListener(final Response.Listener<ConversationList> successListener) {
        final HashMap<String,Object> attributes = new HashMap<>();
        // The user id is read when the listener is built, not when the error arrives. A later
        // change to the stored id is not seen by this retry.
        attributes.put("id", CredentialStore.getIntercomUserId());
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                final Intercom.IntercomEventListener authListener = new Intercom.IntercomEventListener() {
                    @Override
                    public void onComplete(String error) {
                        // with or without an error, pass an empty list to the listener
                        if(successListener!=null) {
                            successListener.onResponse(new ConversationList.Builder().build());
                        }
                    }
                };
                Log.d("Error.Response", error.toString());
                // Only a 401 seen while no session ping is running starts a token refresh. Setting
                // the flag here stops a second concurrent 401 from starting another token request;
                // it is cleared when the token request answers, before the session is begun again.
                // Every other failure ends in an empty ConversationList, and the caller's
                // errorListener is never used.
                if (error.networkResponse !=null && error.networkResponse.statusCode == 401 && !isPinging) {
                    isPinging = true;
                    requestAccessToken(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            isPinging = false;
                            // If the token response has no access_token, only a stack trace is
                            // printed. Neither the success listener nor any error path is called.
                            try {
                                CredentialStore.setAccessToken(response.getString("access_token"));
                                beginSession(attributes, context, authListener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isPinging = false;
                            Log.d("Error.Response", error.toString());
                            if (successListener != null) {
                                successListener.onResponse(new ConversationList.Builder().build());
                            }
                        }
                    });
                } else {
                    if (successListener != null) {
                        successListener.onResponse(new ConversationList.Builder().build());
                    }
                }
            }
        };
    }
}
