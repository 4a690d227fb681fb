/*
 * Immutable avatar data (image URL, initials and color) built from a Builder that fills gaps with
 * defaults, and passed between Android components as a Parcelable.
 */
package intercom.intercomsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * User pictures to show to other users. This may be the app user or an intercom team agent.
 */
public class Avatar implements Parcelable {

    /*
    Variables
     */
    private final String image_url;
    private final String color;
    private final String initials;

    /*
    Constructors
     */
    private Avatar(Builder builder) {
        image_url = builder.image_url == null ? "" : builder.image_url;
        initials = builder.initials == null ? "" : builder.initials;
        // A fixed color string is used when the builder supplies none, while the image URL and
        // initials fall back to "".
        color = builder.color == null ? "#ff1d78ae" : builder.color;

    }

    /**
     * Nested builder class for an intercom avatar.
     */
    public static final class Builder {

        private String image_url;
        private String initials;
        private String color;


        public Builder() {
        }

        public Avatar build() {
            return new Avatar(this);
        }
    }

    /*
    Getters and setters
     */
    public String getImage_url() {
        return image_url;
    }

    public String getColor() {
        return color;
    }

    public String getInitials() {
        return initials;
    }

    /*
    Parcelable Implementation
     */
    public static final Parcelable.Creator<Avatar> CREATOR
            = new Parcelable.Creator<Avatar>() {
        public Avatar createFromParcel(Parcel in) {
            return new Avatar(in);
        }

        public Avatar[] newArray(int size) {
            return new Avatar[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order (image, initials, color) must match the read order in the Parcel
        // constructor; if either side changes alone, values land in the wrong fields.
        dest.writeString(image_url);
        dest.writeString(initials);
        dest.writeString(color);
    }

    private Avatar(Parcel in) {
        // No null defaults are applied here, so each field is exactly what was written.
        image_url = in.readString();
        initials = in.readString();
        color = in.readString();
    }
}
