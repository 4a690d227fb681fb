/*
 * Holds one page of inbox conversations in a mutable list that callers edit directly or through
 * add and remove. A page is built empty, from a Builder whose nested Conversation.Builder entries
 * are each built in order, or from a Parcel. The Parcel form lets a page travel in a Bundle or
 * Intent.
 */
package intercom.intercomsdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of conversations, as the conversations end point returns them.
 */
public class ConversationList implements Parcelable {

    private final List<Conversation> conversations;

    /**
     * Create an empty list.
     */
    public ConversationList() {
        conversations = new ArrayList<Conversation>();
    }

    private ConversationList(Builder builder) {
        conversations = new ArrayList<Conversation>();
        // A builder whose list was never filled gives an empty page instead of a null list.
        if (builder.conversations != null) {
            for (Conversation.Builder conversationBuilder : builder.conversations) {
                conversations.add(conversationBuilder.build());
            }
        }
    }

    /**
     * Nested builder class, filled from {"conversations": [...]}.
     */
    public static final class Builder {

        private List<Conversation.Builder> conversations;

        public ConversationList build() {
            return new ConversationList(this);
        }
    }

    /**
     * @return the live list: changes to it change this ConversationList
     */
    public List<Conversation> getConversations() {
        return conversations;
    }

    public void addConversation(Conversation conversation) {
        conversations.add(conversation);
    }

    public void removeConversation(int position) {
        // Removes by index, so an out-of-range position throws IndexOutOfBoundsException.
        conversations.remove(position);
    }

    /*
    Parcelable implementation
     */
    protected ConversationList(Parcel in) {
        // Reads back the list that writeToParcel wrote with writeTypedList; the two must stay in
        // step.
        conversations = in.createTypedArrayList(Conversation.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(conversations);
    }

    public static final Parcelable.Creator<ConversationList> CREATOR = new Parcelable.Creator<ConversationList>() {
        @Override
        public ConversationList createFromParcel(Parcel in) {
            return new ConversationList(in);
        }

        @Override
        public ConversationList[] newArray(int size) {
            return new ConversationList[size];
        }
    };
}
