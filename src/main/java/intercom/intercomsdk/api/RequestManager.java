package intercom.intercomsdk.api;

import android.content.Context;

/**
 * Holds the one Engine that the SDK's requests go through.
 */
public class RequestManager {

    private static RequestManager instance;
    private final Engine engine;

    private RequestManager(Context context) {
        engine = new Engine(context);
    }

    /**
     * Get the instance of the class for Application lifetime.
     *
     * @param context The application context.
     * @return the instance of this class.
     */
    public static synchronized RequestManager getInstance(Context context) {
        // Only the first call builds the instance. Later calls ignore the context argument.
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * Get the instance of the class for Application lifetime.
     *
     * @return the instance of this class.
     * @throws IllegalStateException if the class was not initialized yet
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(RequestManager.class.getSimpleName());
        }
        return instance;
    }

    /**
     * @return the Engine that makes the API calls
     */
    public Engine doRequest() {
        return engine;
    }
}
