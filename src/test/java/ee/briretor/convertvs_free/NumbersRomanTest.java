/*
 * Plain JUnit tests of NumbersRoman, with no Android runtime. They cover the conversion in both
 * directions over the whole range, reading lower case under a Turkish default locale, refusal of
 * badly formed numerals and out-of-range numbers, and the case-blind text comparison.
 */
package ee.briretor.convertvs_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.util.Locale;

import org.junit.Test;

public class NumbersRomanTest {

    private final NumbersRoman numbersRoman = new NumbersRoman();

    @Test
    public void everyNumberInRangeGoesToItsNumeralAndBack() throws Exception {
        assertEquals("MCMXCIV", numbersRoman.numberToText(1994));
        assertEquals("MMMCMXCIX", numbersRoman.numberToText(3999));
        // The counter is a long and runs through every value from getMin to getMax. Each value
        // must survive the trip to a numeral and back unchanged.
        for (long number = numbersRoman.getMin(); number <= numbersRoman.getMax(); number++) {
            assertEquals(number, numbersRoman.textToNumber(numbersRoman.numberToText(number)));
        }
    }

    @Test
    public void readsLowerCaseInAnyDefaultLocale() throws Exception {
        assertEquals(1994, numbersRoman.textToNumber("mcmxciv"));
        Locale defaultLocale = Locale.getDefault();
        try {
            // Under a Turkish default locale, upper-casing i gives a dotted capital I, so xiv only
            // reads as 14 if the converter uses a fixed locale.
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(14, numbersRoman.textToNumber("xiv"));
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }

    @Test
    public void refusesTextThatIsNoValidNumeral() {
        // The list holds repeats, wrong subtractive pairs, a foreign letter, empty and null text,
        // and an over-long run of 201 M. All must raise IllegalArgumentException.
        for (String text : new String[] {"IIII", "VV", "IC", "IIV", "XM", "VX", "XA", "", null,
                Strings.repeat("M", 201)}) {
            assertThrows(text, IllegalArgumentException.class, () -> numbersRoman.textToNumber(text));
        }
    }

    @Test
    public void refusesNumbersOutOfRange() {
        // Zero and 4000 sit just outside the range converted above.
        assertThrows(IllegalArgumentException.class, () -> numbersRoman.numberToText(0));
        assertThrows(IllegalArgumentException.class, () -> numbersRoman.numberToText(4000));
    }

    @Test
    public void similarTextsIgnoreCaseAndEmptyThrows() {
        assertTrue(numbersRoman.isSimilarTexts("mcm", "MCM"));
        assertFalse(numbersRoman.isSimilarTexts("MCM", "MCD"));
        // Empty text throws rather than comparing as unequal.
        assertThrows(IllegalArgumentException.class, () -> numbersRoman.isSimilarTexts("", "I"));
    }
}
