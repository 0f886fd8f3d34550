/*
 * Three constants, ARABIC, ROMAN and FAIL, with no fields or behavior.
 */
package ee.briretor.convertvs_free;

public enum InputSoundType {
    ARABIC, ROMAN, FAIL;
}
