package intercom.intercomsdk.utilities;

import android.content.Context;
import android.widget.AbsListView;

import intercom.intercomsdk.ViewManagers.ConversationsManager;
import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.fragment.ConversationsHeadlessFragment;
import intercom.intercomsdk.models.Conversation;

import java.util.List;

/**
 * Asks for the next, older page of conversations when the inbox is scrolled to its end.
 */
public class InboxScrollingListener implements AbsListView.OnScrollListener {

    /**
     * True from a page request until the manager has the page.
     */
    public boolean loading = false;
    private boolean paging = false;
    private final ConversationsManager manager;

    public InboxScrollingListener(ConversationsManager manager, Context context) {
        this.manager = manager;
    }

    /**
     * Paging stays off until the inbox holds a full page.
     */
    public void enablePaging() {
        paging = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        List<Conversation> conversations = manager.getConversationList().getConversations();
        if (paging && !loading && !conversations.isEmpty() && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            // The last real conversation: a loading cell left by a failed page is passed over.
            int last = conversations.size() - 1;
            while (last > 0 && "LoadingCell".equals(conversations.get(last).getType())) {
                last--;
            }
            long before = conversations.get(last).getLatest_user_visible_comment_at();
            manager.addLoadingCell();
            ConversationsHeadlessFragment fragment = manager.getHeadlessFragment();
            RequestManager.getInstance().doRequest().getConversationsBefore(before, fragment.getConversationsPageReqSuccessListener(), fragment.pageErrorListener());
        }
    }
}
