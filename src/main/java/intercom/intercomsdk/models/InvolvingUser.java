package intercom.intercomsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team member or user taking part in a conversation.
 */
@SuppressWarnings("unused")
public class InvolvingUser implements Parcelable {

    private final String type;
    private final String id;
    private final String name;
    private final Avatar avatar;

    /**
     * Missing builder values become empty values, as in User.
     */
    private InvolvingUser(Builder builder) {
        type = builder.type == null ? "" : builder.type;
        id = builder.id == null ? "" : builder.id;
        name = builder.name == null ? "" : builder.name;
        avatar = builder.avatar == null ? new Avatar.Builder().build() : builder.avatar.build();
    }

    /**
     * Nested builder class for an involved user.
     */
    public static final class Builder {

        private String type;
        private String id;
        private String name;
        private Avatar.Builder avatar;

        public InvolvingUser build() {
            return new InvolvingUser(this);
        }
    }

    /*
    Parcelable implementation
     */
    protected InvolvingUser(Parcel in) {
        // Reads in the same order writeToParcel writes: type, id, name, avatar.
        type = in.readString();
        id = in.readString();
        name = in.readString();
        avatar = (Avatar) in.readValue(Avatar.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeValue(avatar);
    }

    public static final Parcelable.Creator<InvolvingUser> CREATOR = new Parcelable.Creator<InvolvingUser>() {
        @Override
        public InvolvingUser createFromParcel(Parcel in) {
            return new InvolvingUser(in);
        }

        @Override
        public InvolvingUser[] newArray(int size) {
            return new InvolvingUser[size];
        }
    };
}
