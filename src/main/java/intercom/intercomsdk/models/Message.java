package intercom.intercomsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import intercom.intercomsdk.credentialstore.CredentialStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A message, or conversation part, written by the user or by a team member.
 */
@SuppressWarnings("unused")
public class Message implements Parcelable {

    private final String id;
    private final long created_at;
    private final String body;
    private final User author;
    private final String message_style;
    private final String reply_type;
    private final List<String> reply_options;
    /**
     * Not part of the API. Set while the message is opened as a small announcement, and carried
     * in the Parcel.
     */
    private boolean currentlyDisplayedSmallAnnouncement;

    /**
     * Create the logged in user's own message, before it is sent.
     *
     * @param body text of the message
     */
    public Message(String body) {
        this.id = "";
        this.created_at = System.currentTimeMillis() / 1000L;
        this.body = body == null ? "" : body;
        this.author = new User(CredentialStore.getIntercomUserId());
        this.message_style = "";
        this.reply_type = "";
        this.reply_options = new ArrayList<String>();
    }

    /**
     * Missing builder values become empty values, so getters never return null after build.
     */
    private Message(Builder builder) {
        id = builder.id == null ? "" : builder.id;
        created_at = builder.created_at;
        body = builder.body == null ? "" : builder.body;
        author = builder.author == null ? new User.Builder().build() : builder.author.build();
        message_style = builder.message_style == null ? "" : builder.message_style;
        reply_type = builder.reply_type == null ? "" : builder.reply_type;
        reply_options = builder.reply_options == null ? new ArrayList<String>() : builder.reply_options;
    }

    /**
     * Nested builder class for an intercom message.
     */
    public static final class Builder {

        private String id;
        private long created_at;
        private String body;
        private User.Builder author;
        private String message_style;
        private String reply_type;
        private List<String> reply_options;

        public Message build() {
            return new Message(this);
        }
    }

    /*
    Getters and setters
     */
    /**
     * @return the message as HTML
     */
    public String getBody() {
        return body;
    }

    public User getAuthor() {
        return author;
    }

    /**
     * @return "chat", "small-announcement", "announcement", or "" when not given
     */
    public String getMessage_style() {
        return message_style;
    }

    public String getReply_type() {
        return reply_type;
    }

    /**
     * @return the lightweight reply options the user can choose from, empty when there are none
     */
    public List<String> getReply_options() {
        return reply_options;
    }

    public boolean isCurrentlyDisplayedSmallAnnouncement() {
        return currentlyDisplayedSmallAnnouncement;
    }

    public void setCurrentlyDisplayedSmallAnnouncement(boolean currentlyDisplayedSmallAnnouncement) {
        this.currentlyDisplayedSmallAnnouncement = currentlyDisplayedSmallAnnouncement;
    }

    /*
    Parcelable implementation
     */
    protected Message(Parcel in) {
        // Reads in the same order writeToParcel writes.
        id = in.readString();
        created_at = in.readLong();
        body = in.readString();
        author = (User) in.readValue(User.class.getClassLoader());
        message_style = in.readString();
        reply_type = in.readString();
        reply_options = in.createStringArrayList();
        currentlyDisplayedSmallAnnouncement = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(created_at);
        dest.writeString(body);
        dest.writeValue(author);
        dest.writeString(message_style);
        dest.writeString(reply_type);
        dest.writeStringList(reply_options);
        dest.writeByte((byte) (currentlyDisplayedSmallAnnouncement ? 0x01 : 0x00));
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
