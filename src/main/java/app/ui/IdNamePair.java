package app.ui;

/**
 * A contact group of an account: the server's group id and its shown name.
 */
public final class IdNamePair {
    private final String id;
    private final String name;

    public IdNamePair(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
