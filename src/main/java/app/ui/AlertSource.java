/*
 * A single callback through which items hand UiEvents up to their parent.
 */
package app.ui;

public interface AlertSource {
    void onEvent(UiEvent event);
}
