package intercom.intercomsdk.models;

import android.content.Context;

/**
 * Save and access details about the application.
 */
@SuppressWarnings("unused")
public class AppDetails extends App {

    private static AppDetails instance;

    /*
    Constructors
     */
    private AppDetails(Context context) {
        this.setContext(context);
    }

    /**
     * Get the instance of the class for Application lifetime.
     *
     * @param context The application context.
     * @return the instance of this class.
     */
    public static synchronized AppDetails getInstance(Context context) {
        // Only the first call builds the instance. Later calls ignore the context argument.
        if (instance == null) {
            instance = new AppDetails(context);

            // Configure the instance with default app details
            App defaultApp = new App.Builder().build();
            // The getters of defaultApp read from preferences. Values already stored are written
            // back unchanged, and only missing keys get defaults: an empty name, the resource
            // color and false flags.
            defaultApp.setContext(context);
            instance.storeDetails(defaultApp);
        }

        return instance;
    }

    /**
     * Get the instance of the class for Application lifetime.
     *
     * @return the instance of this class.
     * @throws IllegalStateException if the class was not initialized yet
     */
    public static synchronized AppDetails getInstance() {
        if (instance == null) {
            // Thrown until getInstance(Context) has run once.
            throw new IllegalStateException(AppDetails.class.getSimpleName());
        }

        return instance;
    }

    /*
     Public methods
     */

    /**
     * Store the details from the different class members in the shared preferences.
     *
     * @param app The incoming App details to store.
     */
    public void storeDetails(App app) {
        this.setName(app.getName());
        this.setBase_color(app.getBase_color());
        this.setShow_powered_by(app.getShow_powered_by());
        this.setWelcome_message(app.getWelcome_message());
        this.setPlan(app.getPlan());
        this.setFeatures(app.getFeatures());
    }

}
