/*
 * Holds the pattern that accepts only pixel ids made of 5 to 20 ASCII digits.
 */
package app.cdn;

import kotlin.text.Regex;

public abstract class PixelIdValidator {
    public static final Regex PIXEL_ID_PATTERN = new Regex("^\\d{5,20}$");
}
