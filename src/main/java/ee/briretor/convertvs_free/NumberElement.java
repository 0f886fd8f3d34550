package ee.briretor.convertvs_free;

/**
 * Immutable pair of a number and its text. Equality and hash use both fields, so TEXT_VALUE must
 * not be null.
 */
public class NumberElement {

    private final long LONG_VALUE;
    private final String TEXT_VALUE;


    public NumberElement(long longValue, String textValue) {
        this.LONG_VALUE = longValue;
        this.TEXT_VALUE = textValue;

    }

    public long getLongValue() {
        return LONG_VALUE;
    }

    public String getTextValue() {
        return TEXT_VALUE;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NumberElement element = (NumberElement) o;

        return LONG_VALUE == element.LONG_VALUE && TEXT_VALUE.equals(element.TEXT_VALUE);

    }

    @Override
    public int hashCode() {
        int result = (int) (LONG_VALUE ^ (LONG_VALUE >>> 32));
        result = 31 * result + TEXT_VALUE.hashCode();
        return result;
    }
}
