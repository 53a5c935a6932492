package app.ui;

/**
 * The bytes of a picture on its way to the server.
 */
public final class ByteData {
    private final byte[] data;

    public ByteData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
