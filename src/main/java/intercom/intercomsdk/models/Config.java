package intercom.intercomsdk.models;

import android.content.Context;

/**
 * A container for getting and storing SDK settings.
 */
@SuppressWarnings("unused")
public class Config {

    /*
    Intercom app objects
     */
    private String type;
    private App app;

    private Context intercomContext;

    // Constructors
    public Config(Context context) {
        this.intercomContext = context;
    }

    public void setContext(Context context) {
        this.intercomContext = context;

        // Keeps the context of an already-set app in step. An app passed to setApp later keeps
        // whatever context it had.
        if (app != null) {
            app.setContext(context);

        }
    }

    // Getters and Setters
    public String getType() {
        return type;
    }

    public void setType(String t) {
        this.type = t;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App a) {
        this.app = a;
    }

    /**
     * Method to cascade the storage of all fetched configuration.
     */
    public void store() {
        // setApp must have been called first. Writes go through this config's context.
        app.store(this.intercomContext);
    }

}
