package app.ui;

/**
 * Implemented by items that keep an index, a visibility flag and a current item.
 */
public interface Selectable {

    int getIndex();

    void setIndex(int value);

    boolean isVisible2();

    void setVisible2(boolean flag);

    Item2 getParentPanel();

    void setText2(String s);
}
