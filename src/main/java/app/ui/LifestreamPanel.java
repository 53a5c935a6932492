/*
 * Rebuilds the list of lifestream posts from the app's notifier, with a fixed post button kept
 * first. Refresh calls are debounced through a DelayedTask that runs the rebuild about a second
 * after the last call. The rebuild reuses the PostItem objects that the notifier caches by post
 * id, and restores focus to the post that had it. The panel registers itself as a notifier
 * listener when it is constructed.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

/**
 * Lifestream view: shows a post button followed by the lifestream posts.
 */
public final class LifestreamPanel extends StyledPanel {

    private MessageItem tab;
    private LifestreamNotifier manager;
    private CheckItem postButton;
    /**
     * Counts requestRefresh calls since the last rebuild. Only these calls count, not
     * scheduleRefresh, and the count decides the unread mark.
     */
    private int pendingRequests = 0;
    private DelayedTask refreshTimer;
    /**
     * Number of rebuilds done so far. While it is 0, a burst of requests can make the rebuild
     * happen at once.
     */
    private int rebuildCount;

    public LifestreamPanel(String name, MessageItem tab,
                           AlertSource errorHandler) {
        super(name, errorHandler);
        setStyle(1);
        setFillBackground(true);

        this.tab = tab;
        manager = MessengerApp.getInstance().getNotifier();
        manager.addListener(this);

        // add "post something to lifestream" button
        Theme skin = Theme.getInstance();
        postButton = new CheckItem("post_lifestream_button", skin.getString("%TXT_WHATS_ON_MIND%"), MessengerApp
                .getInstance().getCanvasHandler());
        postButton.setFocusable(true);
        postButton.setTextColor(0x999999);
        postButton.setBgColor(0x999999);
        postButton.setChecked(true);
        add(postButton);
    }

    /**
     * Counts the request and then debounces the rebuild. scheduleRefresh does the same without
     * counting, so it never marks the tab unread.
     */
    public final synchronized void requestRefresh() {
        pendingRequests++;
        scheduleRebuild();
    }

    public final synchronized void scheduleRefresh() {
        scheduleRebuild();
    }

    private synchronized void rebuildPosts() {
        rebuildCount++;

        // save current lifestream item in focus
        MessageEnvelope focusedPost = null;
        Item2 item = MessengerApp.getInstance().getScreenManager().getFocused();
        if ((item != null) && ((item instanceof PostItem))) {
            focusedPost = ((PostItem) item).getEnvelope();
        }

        // construct new message items, keep a reference to old ones to reuse
        // them
        Item2 originalAnchor = null;
        Enumeration iterator = manager.getItems().elements();
        AlertSource errorHandler = MessengerApp.getInstance().getCanvasHandler();
        Vector latest = new Vector();

        while (iterator.hasMoreElements()) {
            MessageEnvelope post = (MessageEnvelope) iterator.nextElement();
            PostItem message;
            // Items are cached in the notifier by post id, so a rebuild keeps existing item
            // objects and their state instead of recreating them.
            PostItem existing = manager.getSection(post.getId());
            if (existing != null) {
                message = existing;
            } else {
                message = new MessageBodyItem(post, errorHandler);
                manager.putSection(post.getId(), message);
            }
            if (post.equals(focusedPost)) {
                originalAnchor = message;
            }
            latest.addElement(message);
        }
        // Clearing and re-adding with the post button first keeps it above the posts, in the
        // notifier's order.
        clear();
        add(postButton);
        for (int i = 0; i < latest.size(); i++) {
            add((Item2) latest.elementAt(i));
        }

        recheckLayout();

        // restore focus, while the lifestream is the panel shown: elsewhere the focus stays
        if ((originalAnchor == null) && !getItems().isEmpty()) {
            originalAnchor = (Item2) getItems().firstElement();
        }
        if (MessengerApp.getInstance().getScreenManager().isActivePanel(toString())) {
            MessengerApp.getInstance().getScreenManager().setFocus(originalAnchor);
        }

        // The timer is dropped after each rebuild, so the next request starts a fresh one.
        cancelRefresh();

        // The tab is marked unread for 1 or 2 pending requests, not for 0 or for 3 or more.
        if ((pendingRequests > 0) && (pendingRequests < 3)) {
            tab.setUnread(true);
        }
        pendingRequests = 0;
    }

    /**
     * Each call pushes the wake time to 1000 ms from now, so a burst of calls leads to one rebuild
     * a second after the last call. If no rebuild has run yet and more than 5 requests are
     * pending, the wake time is set to now. For example, the sixth requestRefresh before the first
     * rebuild sees a count of 6 and triggers it right away.
     */
    private synchronized void scheduleRebuild() {
        long target = System.currentTimeMillis() + 1000;
        if (refreshTimer == null) {
            refreshTimer = new DelayedTask(new RebuildTask(this));
            refreshTimer.setWakeTime(target);
            refreshTimer.start();
        } else {
            if ((rebuildCount == 0) && (pendingRequests > 5)) {
                // no rebuild done yet and many requests pending: rebuild at once
                refreshTimer.setWakeTime(System.currentTimeMillis());
            } else {
                refreshTimer.setWakeTime(target);
            }
        }
    }

    private synchronized void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Static entry point that lets code outside the class run the private rebuild.
     */
    static void triggerRebuild(LifestreamPanel target) {
        target.rebuildPosts();
    }
}
