package app.ui;

/**
 * An action reported by an item, the desktop or a background task to an AlertSource: the source,
 * a code telling what happened, optional data and an optional attachment.
 */
public final class UiEvent {

    private final Object source;
    private final int code;
    private final Object data;
    private final Object attachment;

    public UiEvent(Object source, int code, Object data) {
        this(source, code, data, null);
    }

    public UiEvent(Object source, int code, Object data, Object attachment) {
        this.source = source;
        this.code = code;
        this.data = data;
        this.attachment = attachment;
    }

    public final Object getSource() {
        return source;
    }

    public final int getCode() {
        return code;
    }

    public final Object getData() {
        return data;
    }

    public final Object getAttachment() {
        return attachment;
    }
}
