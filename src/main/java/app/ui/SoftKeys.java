/*
 * Marker interface that adds nothing to Widget; SoftKeyBar implements it.
 */
package app.ui;

public interface SoftKeys extends Widget
{
}
