/*
 * Holds app-level settings fetched from the API and mirrors most of them into the
 * "INTERCOM_SDK_PREFS" SharedPreferences file. Name, base color, paid and powered-by flags are
 * written through to preferences by their setters and read back from preferences by their getters,
 * so the stored value replaces the field on each read. Plan and welcome message stay in memory
 * only, and Features persists its own flag. A Context must be set, through the Builder, setContext
 * or store, before any preference-backed getter or setter runs. store(Context) pushes the current
 * field values into preferences in one pass.
 */
package intercom.intercomsdk.models;

import android.content.Context;
import android.content.SharedPreferences;

import intercom.intercomsdk.R;

import io.intercom.blocks.models.Block;

import java.util.ArrayList;

/**
 * Handles the storage and access of app specific data.
 */
@SuppressWarnings("unused")
public class App {

    /*
    Intercom API related variables
     */
    private String base_color;
    private String name;
    private boolean show_powered_by;
    private ArrayList<Block> welcome_message;
    private boolean paid;
    private Plan plan;
    private Features features;

    // app package variables
    private Context intercomContext;

    /**
     * variables used to load settings in the app
     */
    private static final String APP_COLOR = "app_color";
    /**
     * Preference keys shared by each getter/setter pair; renaming a key leaves values saved under
     * the old key unread.
     */
    private static final String APP_NAME = "app_name";
    private static final String APP_PAID = "app_paid";
    private static final String APP_POWERED_BY = "app_powered_by";
    private static final String WELCOME_MESSAGE = "welcome_message";

    /*
    Constructors
     */
    public App() {
    }

    private App(Builder builder) {
        // Builder nulls become an empty string, a default Plan or Features, or an empty list, so
        // fields set on this path start non-null.
        name = builder.name == null ? "" : builder.name;
        base_color = builder.base_color == null ? "" : builder.base_color;
        plan = builder.plan == null ? new Plan.Builder().build() : builder.plan;
        paid = builder.paid;
        features = builder.features == null ? new Features.Builder().build() : builder.features;
        welcome_message = builder.welcome_message == null ? new ArrayList<Block>() : builder.welcome_message;
        show_powered_by = builder.show_powered_by;
        intercomContext = builder.intercomContext;
    }

    /**
     * Export builder to allow instantiation from other classes.
     */
    public static final class Builder {

        private String name;
        private String base_color;
        private Plan plan;
        private boolean paid;
        private Features features;
        private boolean show_powered_by;
        private ArrayList<Block> welcome_message;
        private String welcome_text;
        private Context intercomContext;

        public App build() {
            return new App(this);
        }
    }

    /*
    Getters and setters
     */
    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features feat) {
        this.features = feat;

        // The flag is saved to preferences through the Features object using this app's context.
        // The field is assigned on the line above, so the call goes to the incoming object.
        features.setInbound_messages(feat.inbound_messages, intercomContext);
    }

    public void setContext(Context context) {
        this.intercomContext = context;
    }

    public ArrayList<Block> getWelcome_message() {
        // Creates an empty list on demand so callers can iterate without null checks, for example
        // after setWelcome_message(null).
        if (welcome_message == null) {
            welcome_message = new ArrayList<Block>();
        }

        return welcome_message;
    }

    public void setWelcome_message(ArrayList<Block> welcomeMessage) {
        this.welcome_message = welcomeMessage;
    }

    public String getName() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        // The stored value overwrites the field on every call. With nothing saved the result is
        // "", even if the field held a name.
        name = settings.getString(APP_NAME, "");
        return name;
    }

    public void setName(String appname) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // value, so the next getName sees it.
        editor.putString(APP_NAME, appname).apply();
        name = appname;
    }

    public String getBase_color() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        // When no color is saved, the default is the resource color with its alpha byte masked
        // off, written as six uppercase hex digits; 0xFF12AB34 becomes "#12AB34".
        String strColor = String.format("#%06X", (0xFFFFFF & intercomContext.getResources().getColor(R.color.intercomsdk_main_blue)));
        base_color = settings.getString(APP_COLOR, strColor);
        return base_color;
    }

    public void setBase_color(String color) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(APP_COLOR, color).apply();
        base_color = color;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan newPlan) {
        this.plan = newPlan;
        plan.setName(newPlan.getName());
        plan.setId_code(newPlan.getId_code());

    }

    public boolean getPaid() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        // Defaults to false when the key was never stored.
        paid = settings.getBoolean(APP_PAID, false);
        return paid;
    }

    public void setPaid(boolean newPaid) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(APP_PAID, newPaid).apply();
        paid = newPaid;
    }

    public boolean getShow_powered_by() {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        show_powered_by = settings.getBoolean(APP_POWERED_BY, false);
        return show_powered_by;
    }

    public void setShow_powered_by(boolean powered_by) {
        SharedPreferences settings = intercomContext.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        show_powered_by = powered_by;
        editor.putBoolean(APP_POWERED_BY, show_powered_by).apply();
    }

    public void store(Context context) {
        // The context is assigned first because each setter below opens preferences through it.
        intercomContext = context;
        // Each setter persists its argument and reassigns the field, so these calls copy the
        // current in-memory values into preferences; setFeatures also writes the inbound-messages
        // flag.
        setBase_color(this.base_color);
        setName(this.name);
        setShow_powered_by(this.show_powered_by);
        setPaid(this.paid);
        setPlan(this.plan);
        setFeatures(this.features);
        setWelcome_message(this.welcome_message);
    }

}
