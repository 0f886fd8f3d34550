/*
 * Contract for a number converter: value range, conversion in both directions that may throw, text
 * comparison and normalization, sound support, locale and user-facing error messages.
 */
package ee.briretor.convertvs_free;

import java.util.Locale;

public interface NumbersLogic {

    long getMin();

    long getMax();

    String numberToText(long number) throws Exception;

    long textToNumber(String text) throws Exception;

    boolean isSimilarTexts(String text1, String text2);

    String normalizeText(String text);

    boolean isSoundAvailable();

    Locale getLocale();

    String getErrorMsgNumberToText();

    String getErrorMsgTextToNumber();

}
