/*
 * Lets the SDK attach its own headers to Volley's JSON array GET: every getHeaders call returns
 * the map given at construction, unchanged.
 */
package intercom.intercomsdk.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

/**
 * A JsonArrayRequest (GET) that sends the given headers.
 */
public class IntercomJsonArrayRequest extends JsonArrayRequest {

    private final Map<String, String> headers;

    public IntercomJsonArrayRequest(String url, Map<String, String> headers, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
