/*
 * Checks CellStyle.formatNumber against a table of built-in format ids and custom format codes,
 * each applied to a raw cell string.
 */
package com.quaviza.sheet.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CellStyle.formatNumber: General, digit patterns, percent, sections and dates. */
public class CellStyleFormatTest {
    /**
     * An Integer selects a built-in format through numFmtId, and a String sets a custom
     * formatCode.
     */
    private static String format(Object format, String raw) {
        CellStyle style = new CellStyle();
        if (format instanceof Integer) {
            style.numFmtId = (Integer) format;
        } else {
            style.formatCode = (String) format;
        }
        return style.formatNumber(raw);
    }

    @Test
    public void formatsNumbersAndDates() {
        // Each row is format, raw value, expected text. Id 0 is General, and non-numeric input
        // such as "abc" passes through unchanged. Date serials count days, so 45000 is 3/15/2023
        // and 1 is 1/1/1900. Fractions are times of day: 0.75 is 18:00, and 0.0010416667 * 86400
        // is 90 s, shown as 01:30. Three empty sections, ";;;", print nothing.
        String[][] cases = {
            {"0", "42.0", "42"}, {"0", "0.30000000000000004", "0.3"}, {"0", "-2.5", "-2.5"},
            {"0", "1.23456789012", "1.23456789"}, {"0", "123456789012", "1.23457E+11"},
            {"0", "0.0000123456", "1.23456E-05"}, {"0", "0.00001", "0.00001"}, {"0", "abc", "abc"},
            {"1", "2.5", "3"}, {"2", "3.14159", "3.14"}, {"3", "1234567.8", "1,234,568"},
            {"4", "-1234.5", "-1,234.50"}, {"9", "0.125", "13%"}, {"10", "0.125", "12.50%"},
            {"49", "7", "7"}, {"#,##0.00;(#,##0.00)", "-5", "(5.00)"}, {"\"$\"#,##0", "1000", "$1,000"},
            {"[Red]0.0;;\"zero\"", "0", "zero"}, {"0.00E+00", "12345", "1.23E+04"}, {";;;", "5", ""},
            {"0\" pcs\"", "3", "3 pcs"}, {"#.00", "0.5", ".50"}, {"[$€-407] #,##0", "5", "€ 5"},
            {"14", "45000", "3/15/2023"}, {"14", "1", "1/1/1900"}, {"22", "45000.5", "3/15/2023 12:00"},
            {"yyyy-mm-dd hh:mm:ss", "45000.75", "2023-03-15 18:00:00"}, {"18", "0.75", "6:00 PM"},
            {"15", "45000", "15-Mar-23"}, {"dddd, mmmm d", "45000", "Wednesday, March 15"},
            {"mm:ss", "0.0010416667", "01:30"}, {"h:mm a/p", "0.25", "6:00 a"},
        };
        for (String[] c : cases) {
            // A first column made only of digits is taken as a built-in id, so "0" means General
            // and not the custom code "0".
            Object format = c[0].matches("\\d+") ? (Object) Integer.valueOf(c[0]) : c[0];
            assertEquals(c[0] + " " + c[1], c[2], format(format, c[1]));
        }
    }
}
