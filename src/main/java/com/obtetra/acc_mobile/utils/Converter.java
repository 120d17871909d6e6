/*
 * Static converters for two-way data binding. The @InverseMethod annotation pairs them, so edits
 * flow back through stringToLong.
 */
package com.obtetra.acc_mobile.utils;

import androidx.databinding.InverseMethod;

/**
 * Two-way binding conversions between a text field and a long value.
 */
public class Converter {

    /**
     * Text that is not a whole number, such as an empty field, gives 0.
     */
    public static long stringToLong(String value) {
        try {
            // A value outside the long range also throws NumberFormatException and so gives 0.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @InverseMethod("stringToLong")
    public static String longToString(long value) {
        return String.valueOf(value);
    }
}
