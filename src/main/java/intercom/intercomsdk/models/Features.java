/*
 * Holds the inbound-messages feature flag and mirrors it in the "INTERCOM_SDK_PREFS"
 * SharedPreferences file under a single key.
 */
package intercom.intercomsdk.models;

import android.content.Context;
import android.content.SharedPreferences;

public class Features {

    private static String INBOUND_MESSAGES = "inbound_messages";

    /*
    Variables
     */
    public boolean inbound_messages = false;

    public boolean isInbound_messages(Context context) {
        SharedPreferences settings = context.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        // Refreshes the public field from preferences on each call; it defaults to false when
        // nothing was saved.
        inbound_messages = settings.getBoolean(INBOUND_MESSAGES, false);
        return inbound_messages;

    }

    public void setInbound_messages(boolean inbound_messages, Context context) {
        SharedPreferences settings = context.getSharedPreferences("INTERCOM_SDK_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The value is persisted first and then copied to the field; the parameter shadows the
        // field, so the field is reached through this.
        editor.putBoolean(INBOUND_MESSAGES, inbound_messages).apply();
        this.inbound_messages = inbound_messages;

    }

    /*
    Constructors
     */
    private Features(Builder builder) {
        inbound_messages = builder.inbound_messages;
    }

    public static final class Builder {

        private boolean inbound_messages = false;

        public Builder() {
        }

        public Features build() {
            return new Features(this);
        }
    }

}
