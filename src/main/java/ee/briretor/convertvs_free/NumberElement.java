package ee.briretor.convertvs_free;

/**
 * Immutable pair of a number and its text. Equality and hash use both fields, so textValue must
 * not be null.
 */
public class NumberElement {

    private final long longValue;
    private final String textValue;


    public NumberElement(long longValue, String textValue) {
        this.longValue = longValue;
        this.textValue = textValue;

    }

    public long getLongValue() {
        return longValue;
    }

    public String getTextValue() {
        return textValue;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NumberElement element = (NumberElement) o;

        return longValue == element.longValue && textValue.equals(element.textValue);

    }

    @Override
    public int hashCode() {
        int result = (int) (longValue ^ (longValue >>> 32));
        result = 31 * result + textValue.hashCode();
        return result;
    }
}
