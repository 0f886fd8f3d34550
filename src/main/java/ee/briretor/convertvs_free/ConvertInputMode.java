/*
 * Three input modes, number, text and sound, with no fields or behavior.
 */
package ee.briretor.convertvs_free;

public enum ConvertInputMode {
    NUMBER,
    TEXT,
    SOUND
}
