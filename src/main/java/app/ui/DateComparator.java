package app.ui;

/**
 * Orders lifestream entries with the newest shown first.
 */
public final class DateComparator implements ItemComparator {

    DateComparator(LifestreamNotifier notifier) {
    }

    public final int compare(Object left, Object right) {
        MessageEnvelope leftPost = (MessageEnvelope) left;
        MessageEnvelope rightPost = (MessageEnvelope) right;
        // descending by date
        long difference = rightPost.getDate() - leftPost.getDate();
        // Uses the sign rather than casting the long to int, which would truncate: a difference of
        // 2^32 would cast to 0.
        return difference > 0 ? 1 : (difference < 0 ? -1 : 0);
    }
}
