/*
 * Orders two list items; the sign of the result sets their order.
 */
package app.ui;

public interface ItemComparator {

    public int compare(Object o1, Object o2);
}
