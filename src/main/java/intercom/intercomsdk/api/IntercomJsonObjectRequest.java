/*
 * A Volley JSON object request that also sends the caller's headers. It passes the method and the
 * optional JSONObject body straight to JsonObjectRequest, and getHeaders returns the stored map
 * unchanged on each call.
 */
package intercom.intercomsdk.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that sends the given headers. Its listeners may be null.
 */
public class IntercomJsonObjectRequest extends JsonObjectRequest {

    private final Map<String, String> headers;

    public IntercomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Map<String, String> headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
