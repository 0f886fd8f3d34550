/*
 * Converts between the integers 1 to 3999 and Roman numerals. Number to text checks the range and
 * then builds the numeral recursively, splitting each value by its order of magnitude into a
 * leading symbol part and a remainder. Text to number rejects empty or overlong input, upper-cases
 * it, checks letters and then their sequence in one left-to-right pass, and only then sums the
 * symbols recursively. A two-way map between symbol values and letters serves both directions.
 */
package ee.briretor.convertvs_free;

import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Locale;

public class NumbersRoman implements NumbersLogic {


    private static final long I = 1L;
    private static final long V = 5L;
    private static final long X = 10L;
    private static final long L = 50L;
    private static final long C = 100L;
    private static final long D = 500L;
    private static final long M = 1000L;

    /**
     * 3999 is the largest value written with at most three M.
     */
    private static final long MIN = 1L;
    private static final long MAX = 3999L;
    /**
     * Checked before any upper-casing or scanning; it also bounds the recursion depth of
     * deconstructRomanNumeral, which recurses once per one or two letters.
     */
    private static final int MAX_TEXT_LENGTH = 200;

    /**
     * Both values and letters must be unique, because a HashBiMap rejects a duplicate value on
     * put; containsOnlyValidCharacters tests input letters against its values.
     */
    private static final BiMap<Long, Character> ROMAN_NUMERALS_CHARACTER = HashBiMap.create();
    static {

        ROMAN_NUMERALS_CHARACTER.put(I, 'I');
        ROMAN_NUMERALS_CHARACTER.put(V, 'V');
        ROMAN_NUMERALS_CHARACTER.put(X, 'X');
        ROMAN_NUMERALS_CHARACTER.put(L, 'L');
        ROMAN_NUMERALS_CHARACTER.put(C, 'C');
        ROMAN_NUMERALS_CHARACTER.put(D, 'D');
        ROMAN_NUMERALS_CHARACTER.put(M, 'M');

    }
    /**
     * Static initializers run in source order, so this inverse is taken after the static block has
     * filled the map; a Guava inverse is a view backed by that same map.
     */
    private static final BiMap<Character, Long> ROMAN_NUMERALS_LONG = ROMAN_NUMERALS_CHARACTER.inverse();


    @Override
    public long getMin() {
        return MIN;
    }

    @Override
    public long getMax() {
        return MAX;
    }

    @Override
    public String numberToText(long number) throws IllegalArgumentException {
        // Values outside 1..3999 throw IllegalArgumentException from the range check in
        // buildRomanNumeral.
        return buildRomanNumeral(number);
    }

    @Override
    public long textToNumber(String text) throws IllegalArgumentException {
        // Null or empty text throws here, before normalizeText, which would fail on null.
        if (Strings.isNullOrEmpty(text)) throw new IllegalArgumentException();

        if (text.length() > MAX_TEXT_LENGTH) throw new IllegalArgumentException();

        String normalizedText = normalizeText(text);

        // Validation has to come before deconstructRomanNumeral, which sums any letter sequence:
        // without it IIII would give 4, and an unknown letter would give a null map value that
        // fails on unboxing.
        if (!isValidRomanNumeral(normalizedText)) throw new IllegalArgumentException();

        return deconstructRomanNumeral(normalizedText);
    }

    @Override
    public boolean isSoundAvailable() {
        return false;
    }

    @Override
    public boolean isSimilarTexts(String text1, String text2) throws IllegalArgumentException {
        // Texts are compared only after upper-casing, with no numeral validation, so mcm and MCM
        // match.
        if (Strings.isNullOrEmpty(text1) || Strings.isNullOrEmpty(text2)) throw new IllegalArgumentException();

        if (text1.length() > MAX_TEXT_LENGTH || text2.length() > MAX_TEXT_LENGTH) throw new IllegalArgumentException();

        return normalizeText(text1).equals(normalizeText(text2));
    }

    /**
     * Each value that is not a single symbol splits into a symbol-based leading part plus or minus
     * a remainder; every recursive argument is either smaller than number or one of the seven
     * symbol values, so the recursion ends.
     */
    private static String buildRomanNumeral(long number) {

        String returnValues;

        if ((number < MIN) || (number > MAX)) throw new IllegalArgumentException();


        if (number == I || number == V || number == X || number == L || number == C || number == D || number == M) {

            returnValues = ROMAN_NUMERALS_CHARACTER.get(number).toString();

        } else {
            // replacer is the power of ten of the leading digit: 1000 for 1994, 10 for 94.
            long replacer;

            if (number >= 1 && number <= 9) {
                replacer = 1;
            } else if (number >= 10 && number <= 99) {
                replacer = 10;
            } else if (number >= 100 && number <= 999) {
                replacer = 100;
            } else if (number >= 1000 && number <= 3999) {
                replacer = 1000;
            } else {
                throw new IllegalArgumentException();
            }

            if ((number >= 2 && number <= 3) || (number >= 11 && number <= 39) || (number >= 101 && number <= 399) || (number >= 1001 && number <= 3999)) {

                // Peels off one leading symbol: 3 gives I + II, and 1994 gives M + build(994).
                returnValues = buildRomanNumeral(replacer) + buildRomanNumeral(number - replacer);

            } else if (number == 4 || number == 9 || number == 40 || number == 90 || number == 400 || number == 900) {

                // Subtractive pair, the smaller symbol before the next larger one: 4 gives I + V,
                // 900 gives C + M.
                returnValues = buildRomanNumeral(replacer) + buildRomanNumeral(number + replacer);

            } else if ((number >= 41 && number <= 49) || (number >= 401 && number <= 499)) {

                // 44 gives build(40) = XL followed by build(4) = IV.
                returnValues = buildRomanNumeral(4 * replacer) + buildRomanNumeral(number - 4 * replacer);

            } else if ((number >= 6 && number <= 8) || (number >= 51 && number <= 89) || (number >= 501 && number <= 899)) {

                // 76 gives L + build(26), and 26 becomes X + X + VI, so LXXVI.
                returnValues = buildRomanNumeral(5 * replacer) + buildRomanNumeral(number - 5 * replacer);

            } else if ((number >= 91 && number <= 99) || (number >= 901 && number <= 999)) {

                // 994 gives build(900) = CM + build(94) = XCIV, so 1994 ends up as MCMXCIV.
                returnValues = buildRomanNumeral(9 * replacer) + buildRomanNumeral(number - 9 * replacer);

            } else {
                throw new IllegalArgumentException();
            }
        }

        return returnValues;
    }

    @Override
    public String normalizeText(String text) {
        // Lowercase input such as "mcm" is accepted whatever the default locale. Null text throws.
        return text.toUpperCase(Locale.ROOT);
    }

    /**
     * The letter check runs first and && short-circuits, so isValidSequence only meets letters
     * found in ROMAN_NUMERALS_LONG and its lookups never return null.
     */
    private static boolean isValidRomanNumeral(String romanNumeral) {

        return (containsOnlyValidCharacters(romanNumeral) && isValidSequence(romanNumeral));
    }

    private static boolean containsOnlyValidCharacters(String romanNumeral) {
        boolean returnValue = true;

        for (int i = 0; i < romanNumeral.length(); i++) {
            if (!ROMAN_NUMERALS_CHARACTER.containsValue(romanNumeral.charAt(i))) {
                returnValue = false;
                break;
            }
        }
        return returnValue;
    }

    /**
     * One left-to-right pass that looks at each letter together with the one before and the one
     * after, tracks the run of equal letters and subtractive steps, and stops at the first broken
     * rule by clearing one of three flags.
     */
    private static boolean isValidSequence(String romanNumeral) {
        boolean returnValue;

        if (romanNumeral.length() == 1) {
            returnValue = true;
        } else {

            boolean isRepeatable = true;
            boolean inRightOrder = true;
            boolean subtraction = true;

            long previousValue = 0;
            long currentValue = 0;
            long nextValue = 0;
            boolean nextCharAvailable;
            // sameValueCount is the length of the current run of equal letters; lessThanCount
            // rises on a subtractive step and resets when values descend.
            int sameValueCount = 1;
            int lessThanCount = 0;

            for (int index = 0; index < romanNumeral.length(); index++) {

                currentValue = ROMAN_NUMERALS_LONG.get(romanNumeral.charAt(index));

                if (index == 0) { // First character: only remember its value for the next loop.
                    previousValue = currentValue;

                } else { // Now we know that there are at least two numbers!
                    nextCharAvailable = ((index + 1) < romanNumeral.length()); // Index starts from zero!
                    if (nextCharAvailable) {
                        nextValue = ROMAN_NUMERALS_LONG.get(romanNumeral.charAt(index + 1));
                    }

                    // Rule 7: D, L, or V can be used only once (and check rule 1 also: smaller left of larger)
                    if (previousValue < currentValue) {
                        // The previous character is subtracted from this one,
                        // so the repeat count starts over

                        sameValueCount = 1;
                        lessThanCount++;

                        // After a subtraction the next letter must be smaller than the subtracted
                        // one: IXI and CMC are rejected, while MCMXCIV passes.
                        if (nextCharAvailable) {
                            if (nextValue >= previousValue) {
                                inRightOrder = false;
                                break;
                            }
                        }

                    } else if (previousValue == currentValue) {
                        sameValueCount++;

                        if (lessThanCount > 0) {
                            // Not allowed to repeat after numbers that are less
                            // XVIIX not allowed...
                            inRightOrder = false;
                            break;
                        }

                        // A run may not be followed by a larger letter, so IIX and XXC are
                        // rejected.
                        if (nextCharAvailable) {
                            // Rule 1: Redundancy
                            if (nextValue > currentValue) {
                                inRightOrder = false;
                                break;
                            }
                        }
                    } else if (previousValue > currentValue) {
                        sameValueCount = 1;
                        lessThanCount = 0;

                        // VIX is rejected because X is larger than V; XIX passes because the next
                        // letter only equals the previous one.
                        if (nextCharAvailable) {
                            // If previous value is greater, then next value cannot be greater
                            // than previous value.
                            if (nextValue > previousValue) {
                                inRightOrder = false;
                                break;
                            }
                        }
                    }

                    // Rule3: Max 3 same characters in a row.
                    if (sameValueCount >= 4) {
                        // IIII and MMMM fail here at their fourth letter.
                        isRepeatable = false;
                        break;
                    } else {
                        if (sameValueCount >= 2) {
                            // Rule 7: D, L, or V can be used only once
                            if ((currentValue == V) || (currentValue == L) || (currentValue == D)) {
                                isRepeatable = false;
                                break;
                            }
                        }
                    }

                    // Rule 6: Not more than one smaller value in a row allowed
                    if (nextCharAvailable && (previousValue == nextValue)) {
                        // VIV, LXL and DCD fail here: a smaller letter sits between two equal V, L
                        // or D.
                        if (currentValue < nextValue) {
                            if ((nextValue == V) || (nextValue == L) || (nextValue == D)) {
                                inRightOrder = false;
                                break;
                            }
                        }
                    }

                    // Rule 2 and 4-5: Only one digits are allowed from I, X and C
                    if (lessThanCount >= 2) {
                        isRepeatable = false;
                        break;
                    } else if (lessThanCount == 1) {
                        if ((currentValue == V) || (currentValue == X)) {
                            if (previousValue != I) {
                                subtraction = false;
                                break;
                            }
                        } else if ((currentValue == L) || (currentValue == C)) {
                            if (previousValue != X) {
                                subtraction = false;
                                break;
                            }
                        } else if ((currentValue == D) || (currentValue == M)) {
                            if (previousValue != C) {
                                subtraction = false;
                                break;
                            }
                        }
                    }
                }
                previousValue = currentValue;
            }

            if (!inRightOrder || !isRepeatable || !subtraction) {
                returnValue = false;
            } else {
                returnValue = true;
            }
        }
        return returnValue;
    }


    /**
     * Sums recursively from the left: a letter not smaller than the next one is added, otherwise
     * the pair counts as larger minus smaller and the rest follows, so MCMXCIV gives 1000 + (1000
     * - 100) + (100 - 10) + (5 - 1) = 1994.
     */
    private static long deconstructRomanNumeral(String romanNumeral) {

        long returnValue;

        // The empty string yields 0, which ends the recursion when a subtractive pair uses the
        // last two letters.
        if (Strings.isNullOrEmpty(romanNumeral)) returnValue = 0;

        else {

            if (romanNumeral.length() == 1) returnValue = ROMAN_NUMERALS_LONG.get(romanNumeral.charAt(0));

            else {

                long biggerNumeral = ROMAN_NUMERALS_LONG.get(romanNumeral.charAt(0));
                long smallerNumeral = ROMAN_NUMERALS_LONG.get(romanNumeral.charAt(1));

                if (biggerNumeral >= smallerNumeral) {
                    returnValue = deconstructRomanNumeral(romanNumeral.substring(0, 1)) + deconstructRomanNumeral(romanNumeral.substring(1));
                } else {
                    returnValue = deconstructRomanNumeral(romanNumeral.substring(1, 2)) - deconstructRomanNumeral(romanNumeral.substring(0, 1)) + deconstructRomanNumeral(romanNumeral.substring(2));
                }
            }
        }

        return returnValue;
    }

    @Override
    public String getErrorMsgNumberToText() {
        return "Please insert a correct number between " + MIN + " and " + MAX;
    }

    @Override
    public String getErrorMsgTextToNumber() {
        // MMMCMXCIX is what buildRomanNumeral gives for MAX: MMM + CM + XC + IX.
        return "Please insert a correct Roman numeral between I and MMMCMXCIX";
    }

    @Override
    public Locale getLocale() {
        // Returns null, so callers must handle a missing locale.
        return null;
    }

}
