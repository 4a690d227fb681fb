/*
 * Copies push payload values out of a Bundle once at construction and exposes them through
 * read-only getters; no reference to the Bundle is kept.
 */
package intercom.intercomsdk.models;

import android.os.Bundle;

/**
 * A chunk of data used in Push Notifications
 */
public class PushNotification {

    private final String conversation_id;
    private final String message;
    private final String author_name;
    private final String image_url;
    private final String avatar_color;
    private final String conversation_part_type;
    private final String app_id;
    private final String app_name;
    private final String receiver;

    public PushNotification(Bundle extras) {
        // Only conversation_id has no fallback, so it is null when the key is missing. The other
        // keys fall back to "" when absent or null.
        this.conversation_id = extras.getString("conversation_id");
        this.message = extras.getString("body", "");
        this.author_name = extras.getString("author_name", "");
        this.avatar_color = extras.getString("avatar_color", "");
        this.image_url = extras.getString("image_url", "");
        this.conversation_part_type = extras.getString("conversation_part_type", "");

        this.app_id = extras.getString("app_id", "");
        this.app_name = extras.getString("app_name", "");

        this.receiver = extras.getString("receiver", "");
    }

    public String getConversationId(){ return this.conversation_id; }

    public String getMessage(){
        return this.message;
    }

    public String getColor(){
        return this.avatar_color;
    }

    public String getType(){
        return this.conversation_part_type;
    }

    public String getName(){
        return this.author_name;
    }

    public String getTitle(){
        // An author of "Support" with an app name of "Demo" gives "Support from Demo". With no app
        // name the author name alone is returned, and it may be "".
        if (this.app_name.isEmpty()) {
            return this.author_name;
        }
        return this.author_name + " from " + this.app_name;
    }

    public String getImageUrl(){ return this.image_url; }

    public String getReceiver() {
        return receiver;
    }
}
