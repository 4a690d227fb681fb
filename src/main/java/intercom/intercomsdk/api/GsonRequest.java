/*
 * Wraps a Volley request so Gson decodes the response body into the caller's model class, and
 * delivery hands that object to the success listener. One constructor keeps params and no body,
 * the other a JSONObject sent as the body, and each leaves the other field null. Every request
 * returns the given headers map as is and declares a JSON content type.
 */
package intercom.intercomsdk.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request whose JSON response Gson turns into an object of the given class.
 *
 * @param <T> Model type of the response
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final JSONObject body;
    private final Response.Listener<T> listener;

    /**
     * A request without a body, such as a GET whose params are already in the URL.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.params = params;
        this.body = null;
        this.listener = listener;
    }

    /**
     * A request that sends a JSON body.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, JSONObject body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.params = null;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Because getBody is overridden, params are never encoded into the body; a request built
        // without a JSONObject sends no body bytes.
        return body == null ? null : body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response's Content-Type header, falling back
            // to UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache entry comes from the response's cache headers, so Volley may answer a
            // later identical request from its cache.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Either failure becomes a ParseError, which Volley passes to the error listener
            // instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only for a successful parse, and the listener is used without a check,
        // so it must not be null.
        listener.onResponse(response);
    }
}
