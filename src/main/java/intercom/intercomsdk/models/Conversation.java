/*
 * A conversation record is assembled from a Builder whose nested User and Message builders are
 * turned into finished objects in the constructor. The record is then passed between Android
 * components as a Parcelable. The Builder path guarantees non-null users, messages, lists and most
 * strings by substituting defaults. The Parcel path restores whatever was written, including null
 * lists. writeToParcel and the Parcel constructor must keep the same field order: nested objects
 * go through writeValue, and each list is preceded by a presence byte.
 */
package intercom.intercomsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the conversation object that wraps messages in the api.
 */
@SuppressWarnings("unused")
public class Conversation implements Parcelable {

    private String type;
    private String id;
    private final long created_at;
    private final long updated_at;
    private boolean read;
    private long latest_user_visible_comment_at;
    private List<Message> parts;
    private Message latest_user_visible_comment;
    private final User user;
    private final User owner;
    private final User author;
    private final boolean user_created;
    private final User last_admin_responder;
    private String latest_user_visible_comment_plaintext;
    private final boolean auto_open;
    private final String message_style;
    private List<InvolvingUser> involving;

    /*
    Constructors
     */


    private Conversation(Builder builder) {
        type = builder.type == null ? "" : builder.type;
        id = builder.id == null ? "" : builder.id;
        created_at = builder.created_at;
        updated_at = builder.updated_at;
        read = builder.read;
        latest_user_visible_comment_at = builder.latest_user_visible_comment_at;
        user_created = builder.user_created;
        auto_open = builder.auto_open;
        latest_user_visible_comment_plaintext = builder.latest_user_visible_comment_plaintext == null ? "" : builder.latest_user_visible_comment_plaintext;
        // Each missing participant becomes an empty default User, so getUser, getOwner and
        // getLast_admin_responder return an object for any builder-made conversation.
        user = builder.user == null ? new User.Builder().build() : builder.user.build();
        owner = builder.owner == null ? new User.Builder().build() : builder.owner.build();
        author = builder.author == null ? new User.Builder().build() : builder.author.build();
        last_admin_responder = builder.last_admin_responder == null ? new User.Builder().build() : builder.last_admin_responder.build();
        // The list is always created, so a missing builder list gives an empty list, not null;
        // nested builders are built in their original order.
        parts = new ArrayList<Message>();
        if (builder.parts != null) {
            for (Message.Builder partBuilder : builder.parts) {
                parts.add(partBuilder.build());
            }
        }
        latest_user_visible_comment = builder.latest_user_visible_comment == null ? new Message.Builder().build() : builder.latest_user_visible_comment.build();
        // Unlike the other strings, message_style keeps a null from the builder.
        message_style = builder.message_style;
        // Built the same way as parts: always non-null, and filled only when the builder supplied
        // entries.
        involving = new ArrayList<InvolvingUser>();

        if (builder.involving != null) {
            for (InvolvingUser.Builder partBuilder : builder.involving) {
                involving.add(partBuilder.build());
            }
        }
    }

    /**
     * Nested builder class for an intercom conversation.
     */
    public static final class Builder {

        private String type;
        private String id;
        private long created_at;
        private long updated_at;
        private boolean read;
        private long latest_user_visible_comment_at;
        private List<Message.Builder> parts;
        private Message.Builder latest_user_visible_comment;
        private User.Builder user;
        private User.Builder owner;
        private User.Builder author;
        private boolean user_created;
        private User.Builder last_admin_responder;
        private String latest_user_visible_comment_plaintext;
        private boolean auto_open;
        private String message_style;
        private List<InvolvingUser.Builder> involving;

        public Conversation build() {
            return new Conversation(this);
        }
    }

    /*
    Getters and setters
     */

    public Message getLatest_user_visible_comment() {
        return latest_user_visible_comment;
    }

    public void setLatest_user_visible_comment(Message message) {
        latest_user_visible_comment = message;
    }

    public List<Message> getParts() {
        return parts;
    }

    public void setParts(List<Message> parts) {
        this.parts = parts;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The primitive field is boxed on return, so the result is never null.
     */
    public Boolean getRead() {
        return read;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setRead(Boolean read) {
        this.read = read;
    }

    public long getLatest_user_visible_comment_at() {
        return latest_user_visible_comment_at;
    }

    public String getLatest_user_visible_comment_plaintext() {
        return latest_user_visible_comment_plaintext;
    }

    public User getUser() {
        return user;
    }

    public User getOwner() {
        return owner;
    }

    public User getLast_admin_responder() {
        return last_admin_responder;
    }

    public List<InvolvingUser> getInvolving() {
        return involving;
    }

    /* Creator for parcelable */
    protected Conversation(Parcel in) {
        type = in.readString();
        id = in.readString();
        created_at = in.readLong();
        updated_at = in.readLong();
        // Booleans travel as single bytes, and any non-zero byte reads as true.
        read = in.readByte() != 0x00;
        latest_user_visible_comment_at = in.readLong();
        user_created = in.readByte() != 0x00;
        auto_open = in.readByte() != 0x00;
        latest_user_visible_comment_plaintext = in.readString();
        // readValue uses User's class loader to recreate each nested object. The four users must
        // be read in the same order writeToParcel writes them.
        user = (User) in.readValue(User.class.getClassLoader());
        owner = (User) in.readValue(User.class.getClassLoader());
        author = (User) in.readValue(User.class.getClassLoader());
        last_admin_responder = (User) in.readValue(User.class.getClassLoader());

        // This presence byte mirrors the null check in writeToParcel: 0x01 means a list follows,
        // and any other value leaves parts null.
        if (in.readByte() == 0x01) {
            parts = new ArrayList<Message>();
            in.readList(parts, Message.class.getClassLoader());
        } else {
            parts = null;
        }

        latest_user_visible_comment = (Message) in.readValue(Message.class.getClassLoader());
        message_style = in.readString();

        if (in.readByte() == 0x01) {
            involving = new ArrayList<InvolvingUser>();
            in.readList(involving, InvolvingUser.class.getClassLoader());
        } else {
            involving = null;
        }
    }

    /*
    Parcelable implementation
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field. A new field has to be
        // added at the same position on both sides, or every later read shifts.
        dest.writeString(type);
        dest.writeString(id);
        dest.writeLong(created_at);
        dest.writeLong(updated_at);
        dest.writeByte((byte) (read ? 0x01 : 0x00));
        dest.writeLong(latest_user_visible_comment_at);
        dest.writeByte((byte) (user_created ? 0x01 : 0x00));
        dest.writeByte((byte) (auto_open ? 0x01 : 0x00));
        dest.writeString(latest_user_visible_comment_plaintext);
        dest.writeValue(user);
        dest.writeValue(owner);
        dest.writeValue(author);
        dest.writeValue(last_admin_responder);

        // A null list is written as a single 0x00 byte so the reader can restore null. Otherwise
        // 0x01 is written, followed by the list, whose elements writeList must be able to handle.
        if (parts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(parts);
        }

        dest.writeValue(latest_user_visible_comment);
        dest.writeString(message_style);

        if (involving == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(involving);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            // Rebuilding goes through the Parcel constructor, not the Builder, so no default
            // substitution happens.
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
