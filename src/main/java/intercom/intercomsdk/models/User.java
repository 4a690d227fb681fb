package intercom.intercomsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * User class represents one of the entities involved in a group chat.
 */
public class User implements Parcelable {

    private final String type;
    private final String id;
    private final String name;
    private final String email;
    private final Avatar avatar;

    /**
     * Create a simple user with just an id
     */
    public User(String id) {
        this.type = "user";
        this.id = id == null ? "" : id;
        this.name = "";
        this.email = "";
        this.avatar = new Avatar.Builder().build();
    }

    /**
     * Private constructor used by the builder class.
     *
     * @param builder Use the builder to ensure data integrity when constructing a new Users
     */
    private User(Builder builder) {
        // Type defaults to "user". Other missing strings become "", and a missing avatar becomes
        // an empty one, so getters never return null after build.
        this.type = builder.type == null ? "user" : builder.type;
        this.id = builder.id == null ? "" : builder.id;
        this.name = builder.name == null ? "" : builder.name;
        this.email = builder.email == null ? "" : builder.email;
        this.avatar = builder.avatar == null ? new Avatar.Builder().build() : builder.avatar.build();
    }

    /**
     * Nested builder class for an intercom user.
     */
    public static final class Builder {

        private String type;
        private String id;
        private String name;
        private String email;
        private Avatar.Builder avatar;

        public Builder() {
        }

        public User build() {
            return new User(this);
        }
    }

    /*
    Getters class
     */
    public String getType() {
        return this.type;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return email;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public String getInitials() {
        String initials = "";
        // Precedence is avatar initials, then name, then the first letter of the email. The result
        // is "" when all are empty.
        if (!this.getAvatar().getInitials().isEmpty()) {
            initials = this.getAvatar().getInitials();
        } else if (!this.getName().isEmpty()) {
            String[] splitArray = this.getName().split("\\s+");

            // The name is split on runs of whitespace. "ann marie lee" gives "al", which is
            // uppercased below to "AL". A single word gives its first letter.
            if (splitArray.length > 1)
                initials = String.valueOf(splitArray[0].charAt(0)) + String.valueOf(splitArray[splitArray.length - 1].charAt(0));
            else if (splitArray.length > 0)
                initials = String.valueOf(splitArray[0].charAt(0));

        } else if (this.getEmail() != null && !this.getEmail().isEmpty()) {
            initials = String.valueOf(this.getEmail().charAt(0));
        }

        return initials.toUpperCase();
    }

    public String getDisplayName() {
        String displayName = "";
        // Falls back from name to email to id. Returns "" when all three are empty.
        if (!this.name.isEmpty()) {
            displayName = this.name;
        } else if (!this.email.isEmpty()) {
            displayName = this.email;
        } else if (!this.id.isEmpty()) {
            displayName = this.id;
        }

        return displayName;
    }

    public User() {
        this.avatar = new Avatar.Builder().build();
        this.type = "user";
        this.id = "";
        this.name = "";
        this.email = "";
    }

    // Overriding equals() to compare two User objects
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof User)) {
            return false;
        }

        // Identity is the id alone, so two users with the same id but different names are equal.
        User other = (User) obj;

        // Check if the id is the same then it is the same user
        return this.id.equals(other.id);
    }

    // Override hashCode to ensure correct hash computation and to avoid duplicates
    @Override
    public int hashCode() {
        // Must stay consistent with equals. It hashes on the id only, so hash-based sets keep one
        // user per id.
        return this.id.hashCode();
    }

    /*
    Implement parcelable for User
     */
    protected User(Parcel in) {
        // Reads in the same order writeToParcel writes: type, id, name, email, avatar.
        this.type = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        this.email = in.readString();

        this.avatar = (Avatar) in.readValue(Avatar.class.getClassLoader());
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
        dest.writeString(email);
        dest.writeValue(avatar);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
