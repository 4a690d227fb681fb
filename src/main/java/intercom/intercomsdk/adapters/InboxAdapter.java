/*
 * Turns each Conversation into an inbox row, reusing the recycled row view when the list passes
 * one in. A row whose conversation type is "LoadingCell" shows only its progress view. Any other
 * row shows the last team responder's name, or the app's name from AppDetails when that name is
 * empty. It also shows the latest message's plain text, bold until read, and the responder's
 * avatar fetched through the Engine's image loader. RequestManager must already be built, as
 * Intercom.initialize does, before a real row is drawn.
 */
package intercom.intercomsdk.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import intercom.intercomsdk.R;
import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.models.Conversation;
import intercom.intercomsdk.models.User;

import java.util.List;

/**
 * The inbox rows: who answered last, the latest message, bold while unread. A "LoadingCell"
 * row shows only a progress bar.
 */
public class InboxAdapter extends ArrayAdapter<Conversation> {

    /**
     * This layout is inflated for each new row, so it must contain every inbox_row_* view that
     * getView looks up.
     */
    private final int layout;

    public InboxAdapter(Context context, int layout, List<Conversation> conversations) {
        super(context, layout, conversations);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView == null ? LayoutInflater.from(getContext()).inflate(layout, parent, false) : convertView;
        Conversation conversation = getItem(position);
        boolean loadingCell = "LoadingCell".equals(conversation.getType());

        // Both visibilities are set on every call because a recycled row may come from the other
        // kind of cell.
        row.findViewById(R.id.inbox_row_progress).setVisibility(loadingCell ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.inbox_row_content).setVisibility(loadingCell ? View.GONE : View.VISIBLE);
        if (loadingCell) {
            return row;
        }

        User responder = conversation.getLast_admin_responder();
        // The empty-name fallback covers a conversation that no team member has answered by name.
        String name = responder.getDisplayName();
        ((TextView) row.findViewById(R.id.inbox_row_name)).setText(name.isEmpty() ? AppDetails.getInstance(getContext()).getName() : name);

        TextView text = (TextView) row.findViewById(R.id.inbox_row_text);
        text.setText(conversation.getLatest_user_visible_comment_plaintext());
        text.setTypeface(null, conversation.getRead() ? Typeface.NORMAL : Typeface.BOLD);

        ((NetworkImageView) row.findViewById(R.id.inbox_row_avatar)).setImageUrl(responder.getAvatar().getImage_url(), RequestManager.getInstance().doRequest().getImageLoader());
        return row;
    }
}
