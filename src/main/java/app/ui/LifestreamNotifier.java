package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

/**
 * The lifestream feed: the posts received, newest first, the panels showing them and the post
 * details panel.
 */
public final class LifestreamNotifier {

    private final MessengerApp app;
    private final Vector listeners = new Vector();
    private final SortedElementSet items;
    /** Post id to the PostItem showing it, reused by the rebuilds. */
    private final Hashtable sections = new Hashtable();
    private MessageItem returnItem;
    /** The post shown in the details panel. */
    private MessageEnvelope detailsPost;

    public LifestreamNotifier(MessengerApp app) {
        this.app = app;
        items = new SortedElementSet(new DateComparator(this));
    }

    public final void addListener(LifestreamPanel panel) {
        listeners.addElement(panel);
    }

    public final SortedElementSet getItems() {
        return items;
    }

    public final PostItem getSection(String postId) {
        return (PostItem) sections.get(postId);
    }

    public final void putSection(String postId, PostItem item) {
        sections.put(postId, item);
    }

    /**
     * A post already held is replaced by the new copy, which carries its current likes and
     * comments, and gets a new item.
     */
    public final void addMessage(MessageEnvelope post) {
        synchronized (items) {
            if (items.remove(post)) {
                sections.remove(post.getId());
            }
            items.add(post);
        }
        if (post.equals(detailsPost)) {
            fillDetails(post);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((LifestreamPanel) listeners.elementAt(i)).requestRefresh();
        }
    }

    public final void refresh() {
        for (int i = 0; i < listeners.size(); i++) {
            ((LifestreamPanel) listeners.elementAt(i)).scheduleRefresh();
        }
    }

    /**
     * Drops the posts received through the account.
     */
    public final void notifyAccount(UserAccount account) {
        synchronized (items) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                MessageEnvelope post = (MessageEnvelope) e.nextElement();
                if (post.getSession().equals(account)) {
                    items.remove(post);
                    sections.remove(post.getId());
                }
            }
        }
        refresh();
    }

    /**
     * The newest post of the contact, or null.
     */
    public final MessageEnvelope findLatest(Contact contact) {
        Enumeration e;
        synchronized (items) {
            e = items.elements();
        }
        while (e.hasMoreElements()) {
            MessageEnvelope post = (MessageEnvelope) e.nextElement();
            if (contact.equals(post.getSender())) {
                return post;
            }
        }
        return null;
    }

    /**
     * Shows the post with its comments in the details panel; back returns to chat, or to the
     * lifestream when chat is null.
     */
    public final void openComments(MessageEnvelope post, MessageItem chat) {
        returnItem = chat;
        fillDetails(post);
        app.getScreenManager().showPanel("lifestream", "lifestream_details", true);
    }

    private void fillDetails(MessageEnvelope post) {
        detailsPost = post;
        AlertSource handler = app.getCanvasHandler();
        StyledPanel panel = app.getScreenManager().getPanel("lifestream_details");
        panel.clear();
        panel.add(new MessageBodyItem(post, handler, -1));
        String body;
        for (int i = 0; (body = post.getExtra("comments.comment[" + i + "].body")) != null; i++) {
            TextBlock comment = new TextBlock("comment", post.getExtra("comments.comment[" + i + "].from.name")
                    + ": " + body, handler);
            comment.setFocusable(false);
            panel.add(comment);
        }
        panel.add(createButton("like_button", post.isRead() ? "%TXT_UNLIKE%" : "%TXT_LIKE%", post));
        panel.add(createButton("add_comment_button", "%TXT_COMMENT%", post));
        panel.add(createButton("load_more_comments_button", "%TXT_LOAD_MORE%", post));
        panel.recheckLayout();
    }

    private TextBlock createButton(String id, String text, MessageEnvelope post) {
        TextBlock button = new TextBlock(id, Theme.getInstance().getString(text), app.getCanvasHandler());
        button.setStyle(7);
        button.setFocusable(true);
        button.setData(post);
        return button;
    }

    public final MessageItem getReturnItem() {
        return returnItem;
    }

    public final void setReturnItem(MessageItem item) {
        returnItem = item;
    }
}
