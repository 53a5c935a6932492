package app.ui;

/**
 * A form field that SignupValidator checks: the index is its validation state, isValidated tells
 * whether it takes part in validation, setErrorMessage shows its message and getParentPanel gives
 * its form.
 */
public interface Selectable {

    int getIndex();

    void setIndex(int value);

    boolean isValidated();

    void setValidated(boolean flag);

    Item2 getParentPanel();

    void setErrorMessage(String s);
}
