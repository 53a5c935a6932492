/*
 * Pairs one name, kept as a one-element array, with a string value.
 */
package app.ui;

public final class NamedValue
{
    private String[] values;
    private String value;

    NamedValue(String name, String value)
    {
        values = new String[ ] { name };
        this.value = value;
    }

    public final String[] getValues()
    {
        // Returns the internal array itself, so changes made through it show here.
        return values;
    }

    public final String getValue()
    {
        return value;
    }
}
