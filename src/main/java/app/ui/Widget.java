package app.ui;

/**
 * Target of pointer input. Desktop keeps the item that captured a press in a static of this type
 * and maps later screen coordinates into it with mapX and mapY.
 */
public interface Widget {

    void pointerEvent(int x, int y, int type);

    int getPadX();

    int getPadY();

    int mapX(int x);

    int mapY(int y);
}
