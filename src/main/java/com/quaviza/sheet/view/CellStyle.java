/*
 * Turns a raw numeric cell value into the text this style's number format would show, and holds
 * the style's font, fill and alignment values. formatNumber parses the value and picks the ";"
 * section for positive, negative or zero. clean flattens that section into a code string plus a
 * BitSet marking literal positions at the same indices. formatSection then renders it as General,
 * as a digit pattern or as a date. Renderers get the absolute value, and formatNumber adds the
 * minus back at the end.
 */
package com.quaviza.sheet.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

/**
 * A cellXfs entry of styles.xml: its font, fill colour, borders, alignment and number format.
 */
public class CellStyle {
    public int fontId;
    public FontRecord font;
    /** ARGB fill colour, 0 when the cell has no fill. */
    public int fillColor;
    /**
     * Looked up through builtinFormat only when formatCode is null; an unknown id formats as
     * General.
     */
    public int numFmtId;
    /** The custom format code of numFmtId (numFmts); null for a built-in id. */
    public String formatCode;
    /** horizontal alignment as written ("general", "left", "center", "right", ...), null for general. */
    public String horizontal;
    public String vertical;
    public boolean wrapText;

    /**
     * The text a number cell shows under this style's number format: General (Excel's 11-character
     * rule, scientific for very large and small numbers), digit patterns with thousands, percent and
     * exponent, dates and times from 1900-system serials, quoted literals and ";" sections.
     * Colours, conditions and fractions are not applied. Text that is not a number is returned as is.
     */
    public String formatNumber(String raw) {
        double value;
        try {
            // A null raw makes trim throw NullPointerException, which is caught, so null comes
            // back unchanged, as does any text Double cannot parse.
            value = Double.parseDouble(raw.trim());
        } catch (RuntimeException ex) {
            return raw;
        }
        // NaN and infinities stop here because BigDecimal.valueOf, used by the renderers, throws
        // on them.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return raw;
        }
        // splitSections always returns at least one section, so get(0) exists even for an empty
        // code.
        ArrayList<String> sections = splitSections(formatCode != null ? formatCode : builtinFormat(numFmtId));
        String section = sections.get(0);
        boolean minus = value < 0;
        // A negative value takes the second section if there is one and loses its minus; zero
        // takes the third only when three or more exist.
        if (minus && sections.size() > 1) {
            section = sections.get(1);
            minus = false;
        } else if (value == 0 && sections.size() > 2) {
            section = sections.get(2);
        }
        StringBuilder code = new StringBuilder();
        BitSet literal = new BitSet();
        clean(section, code, literal);
        String text = formatSection(code, literal, Math.abs(value));
        // The minus returns only when the text holds a nonzero digit, so -0.001 under "0" shows 0,
        // not -0.
        return minus && text.matches(".*[1-9].*") ? "-" + text : text;
    }

    /** The format code of a built-in numFmtId; General for ids this reader does not know. */
    static String builtinFormat(int id) {
        // Ids 14 to 22 contain date letters and reach formatDate; 49 is "@", which renders as
        // General.
        switch (id) {
            case 1: return "0";
            case 2: return "0.00";
            case 3: return "#,##0";
            case 4: return "#,##0.00";
            case 9: return "0%";
            case 10: return "0.00%";
            case 11: return "0.00E+00";
            case 14: return "m/d/yyyy";
            case 15: return "d-mmm-yy";
            case 16: return "d-mmm";
            case 17: return "mmm-yy";
            case 18: return "h:mm AM/PM";
            case 19: return "h:mm:ss AM/PM";
            case 20: return "h:mm";
            case 21: return "h:mm:ss";
            case 22: return "m/d/yyyy h:mm";
            case 49: return "@";
            default: return "General";
        }
    }

    /**
     * Splits on ";" outside quotes, skipping the character after a backslash; the tail is always
     * added, so "0;" gives "0" and "".
     */
    private static ArrayList<String> splitSections(String format) {
        ArrayList<String> sections = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '\\') {
                i++;
            } else if (!quoted && c == ';') {
                sections.add(format.substring(start, i));
                start = i + 1;
            }
        }
        sections.add(format.substring(start));
        return sections;
    }

    /**
     * Writes the section's characters to code, marking the literal ones (quoted text, escapes,
     * currency symbols) in literal; colours and conditions are dropped, [h] reads as h.
     */
    private static void clean(String s, StringBuilder code, BitSet literal) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String text = null;
            // An unclosed quote takes the rest of the section as literal; i jumps to the closing
            // quote.
            if (c == '"') {
                int end = s.indexOf('"', i + 1);
                end = end < 0 ? s.length() : end;
                text = s.substring(i + 1, end);
                i = end;
            } else if ((c == '\\' || c == '_' || c == '*') && i + 1 < s.length()) {
                i++;
                text = c == '\\' ? String.valueOf(s.charAt(i)) : c == '_' ? " " : "";
            } else if (c == '[') {
                int end = s.indexOf(']', i);
                end = end < 0 ? s.length() : end;
                String inner = s.substring(i + 1, end);
                i = end;
                // A currency tag keeps the text from after "$" up to the first "-" as a literal;
                // [h]-style runs stay as code and other brackets write nothing.
                if (inner.startsWith("$")) {
                    int dash = inner.indexOf('-');
                    text = inner.substring(1, dash < 0 ? inner.length() : dash);
                } else if (inner.matches("(?i)h+|m+|s+")) {
                    code.append(inner);
                }
            } else {
                code.append(c);
            }
            if (text != null) {
                // Bits are set before appending, so they cover exactly the indices the text is
                // about to occupy.
                literal.set(code.length(), code.length() + text.length());
                code.append(text);
            }
        }
    }

    private static boolean isCode(StringBuilder code, BitSet literal, int i, String chars) {
        return !literal.get(i) && chars.indexOf(code.charAt(i)) >= 0;
    }

    private static String formatSection(StringBuilder code, BitSet literal, double value) {
        String lower = code.toString().toLowerCase(Locale.ROOT);
        int general = lower.indexOf("general");
        // Only the first "General" is replaced, and text around it stays: General followed by a
        // quoted " kg" gives "12.5 kg".
        if (general >= 0 && !literal.get(general)) {
            return code.substring(0, general) + general(value) + code.substring(general + 7);
        }
        boolean date = false;
        // Any unmarked @ returns General at once; otherwise one unmarked y, m, d, h or s makes the
        // whole section a date.
        for (int i = 0; i < code.length(); i++) {
            if (isCode(code, literal, i, "@")) {
                return general(value);
            }
            date |= isCode(code, literal, i, "yYmMdDhHsS");
        }
        return date ? formatDate(code, literal, lower, value) : formatDigits(code, literal, value);
    }

    /** Excel's General: plain up to 11 characters, else 1.23457E+11. value is not negative. */
    static String general(double value) {
        if (value == 0) {
            return "0";
        }
        BigDecimal number = BigDecimal.valueOf(value);
        // exponent is the power of ten of the leading digit: 123.45 has precision 5 and scale 2,
        // so 5 - 2 - 1 = 2.
        int exponent = number.precision() - number.scale() - 1;
        String science = scientific(number, exponent, 5, 2, true);
        // Twelve or more integer digits go scientific: 123456789012 has exponent 11 and shows
        // 1.23457E+11.
        if (exponent > 10) {
            return science;
        }
        // Plain form keeps about ten digits: exponent 2 keeps 7 decimals, so 123.456789123 becomes
        // 123.4567891.
        String plain = number.setScale(exponent >= 0 ? Math.max(0, 9 - exponent) : 9, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
        // Below 1, scientific wins when it shows more significant digits: 0.0000123456 plains to
        // 0.000012346 (5) against 1.23456E-05 (6).
        if (exponent < 0 && plain.replaceAll("^[0.]+", "").length()
                < science.substring(0, science.indexOf('E')).replace(".", "").length()) {
            return science;
        }
        return plain;
    }

    private static String scientific(BigDecimal number, int exponent, int decimals, int expDigits, boolean strip) {
        BigDecimal mantissa = number.signum() == 0 ? BigDecimal.ZERO : number.movePointLeft(exponent);
        mantissa = mantissa.setScale(decimals, RoundingMode.HALF_UP);
        // Rounding can carry to 10: 9.999996 at 5 decimals gives 10.00000, shifted back to 1.00000
        // with the exponent raised by one.
        if (mantissa.compareTo(BigDecimal.TEN) >= 0) {
            mantissa = mantissa.movePointLeft(1).setScale(decimals, RoundingMode.HALF_UP);
            exponent++;
        }
        String digits = String.valueOf(Math.abs(exponent));
        while (digits.length() < expDigits) {
            digits = "0" + digits;
        }
        // Only General passes strip, so it prints 1.2E+11 where a digit pattern keeps its full
        // decimals.
        String text = strip ? mantissa.stripTrailingZeros().toPlainString() : mantissa.toPlainString();
        return text + "E" + (exponent < 0 ? "-" : "+") + digits;
    }

    /** Digit patterns: 0 # ? placeholders, "," grouping and scaling, ".", "%" and E+. */
    private static String formatDigits(StringBuilder code, BitSet literal, double value) {
        int first = -1;
        int last = -1;
        for (int i = 0; i < code.length(); i++) {
            if (isCode(code, literal, i, "0#?")) {
                first = first < 0 ? i : first;
                last = i;
            } else if (isCode(code, literal, i, "%")) {
                // Every unmarked % multiplies by 100 wherever it sits, so "0%%" scales by 10000.
                value *= 100;
            }
        }
        // With no placeholders the section is pure text and is returned as written.
        if (first < 0) {
            return code.toString();
        }
        while (last + 1 < code.length() && isCode(code, literal, last + 1, ",")) {
            last++;
        }
        StringBuilder core = new StringBuilder();
        // The result replaces the whole span from first to last placeholder, so other characters
        // inside that span are not output.
        for (int i = first; i <= last; i++) {
            if (isCode(code, literal, i, "0#?.,Ee+-")) {
                core.append(code.charAt(i));
            }
        }
        String pattern = core.toString().toUpperCase(Locale.ROOT);
        int exp = pattern.indexOf('E');
        String mantissa = exp < 0 ? pattern : pattern.substring(0, exp);
        int dot = mantissa.indexOf('.');
        String intPart = dot < 0 ? mantissa : mantissa.substring(0, dot);
        String fracPart = dot < 0 ? "" : mantissa.substring(dot + 1).replace(",", "");
        // Each trailing comma divides by 1000: "#,##0," on 1234567 leaves value 1234.567, printed
        // as 1,235.
        while (exp < 0 && intPart.endsWith(",")) {
            intPart = intPart.substring(0, intPart.length() - 1);
            value /= 1000;
        }
        int decimals = fracPart.length();
        String result;
        if (exp >= 0) {
            BigDecimal number = BigDecimal.valueOf(value);
            int exponent = value == 0 ? 0 : number.precision() - number.scale() - 1;
            // 0.00E+00 on 12345 gives exponent 4 and 1.23E+04; expDigits counts the characters
            // after E and its sign.
            result = scientific(number, exponent, decimals, pattern.length() - exp - 2, false);
            if (!pattern.contains("E+") && exponent >= 0) {
                result = result.replace("E+", "E");
            }
        } else {
            String plain = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
            int point = plain.indexOf('.');
            String digits = point < 0 ? plain : plain.substring(0, point);
            String fraction = point < 0 ? "" : plain.substring(point + 1);
            // Fraction digits after the last "0" are optional: "0.0#" on 1.5 rounds to 1.50 and
            // prints 1.5.
            int minFraction = fracPart.lastIndexOf('0') + 1;
            while (fraction.length() > minFraction && fraction.endsWith("0")) {
                fraction = fraction.substring(0, fraction.length() - 1);
            }
            int minDigits = intPart.length() - intPart.replace("0", "").length();
            // With no "0" in the integer part a zero integer disappears, so "#.00" on 0.5 prints
            // .50.
            digits = digits.equals("0") && minDigits == 0 ? "" : digits;
            while (digits.length() < minDigits) {
                digits = "0" + digits;
            }
            if (intPart.contains(",")) {
                StringBuilder grouped = new StringBuilder(digits);
                for (int i = digits.length() - 3; i > 0; i -= 3) {
                    grouped.insert(i, ',');
                }
                digits = grouped.toString();
            }
            // The point stays even with no fraction left, so "0.#" on 3 prints "3.".
            result = dot < 0 ? digits : digits + "." + fraction;
        }
        return code.substring(0, first) + result + code.substring(last + 1);
    }

    /** Dates and times of a 1900-system serial (day 1 is 1900-01-01; 60 stands for 1900-02-29). */
    private static String formatDate(StringBuilder code, BitSet literal, String lower, double value) {
        // Rounding to whole seconds first lets 0.99999999 carry to the next day instead of showing
        // 24:00:00.
        long seconds = Math.round(value * 86400);
        long days = seconds / 86400;
        int time = (int) (seconds % 86400);
        // Serials below 60 count from 1899-12-31, later ones from 1899-12-30: 1 gives 1900-01-01,
        // 61 gives 1900-03-01.
        LocalDate date = LocalDate.of(1899, 12, days < 60 ? 31 : 30).plusDays(days);
        boolean twelve = lower.contains("am/pm") || lower.contains("a/p");
        int hour = time / 3600;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = lower.charAt(i);
            int n = 1;
            // n is the run length of one unmarked date letter; i += n - 1 skips the rest of the
            // run.
            while (!literal.get(i) && "ymdhs".indexOf(c) >= 0 && i + n < code.length()
                    && lower.charAt(i + n) == c && !literal.get(i + n)) {
                n++;
            }
            if (literal.get(i) || "ymdhsa".indexOf(c) < 0) {
                out.append(code.charAt(i));
                continue;
            }
            if (c == 'y') {
                out.append(n <= 2 ? pad(date.getYear() % 100, 2) : String.valueOf(date.getYear()));
            } else if (c == 'm' && n <= 2 && isMinute(lower, literal, i, n)) {
                out.append(pad(time / 60 % 60, n));
            } else if (c == 'm') {
                String name = date.getMonth().getDisplayName(TextStyle.FULL, Locale.US);
                out.append(n <= 2 ? pad(date.getMonthValue(), n) : n == 3 ? name.substring(0, 3)
                        : n == 4 ? name : name.substring(0, 1));
            } else if (c == 'd') {
                out.append(n <= 2 ? pad(date.getDayOfMonth(), n)
                        : date.getDayOfWeek().getDisplayName(n == 3 ? TextStyle.SHORT : TextStyle.FULL, Locale.US));
            } else if (c == 'h') {
                // (hour + 11) % 12 + 1 maps 0 to 12 and 13 to 1.
                out.append(pad(twelve ? (hour + 11) % 12 + 1 : hour, n));
            } else if (c == 's') {
                out.append(pad(time % 60, n));
            } else if (lower.startsWith("am/pm", i) || lower.startsWith("a/p", i)) {
                int length = lower.startsWith("am/pm", i) ? 5 : 3;
                // The marker keeps its written case: "AM/PM" at 15:00 gives "PM", "a/p" at 9:00
                // gives "a".
                String mark = code.substring(i, i + length).split("/")[hour < 12 ? 0 : 1];
                out.append(mark);
                n = length;
            } else {
                out.append(code.charAt(i));
            }
            i += n - 1;
        }
        return out.toString();
    }

    /** An m run is minutes after an h or before an s. */
    private static boolean isMinute(String lower, BitSet literal, int at, int n) {
        // The nearest unmarked date letter before the run must be h, or the next one after it must
        // be s: "h:mm" and "mm:ss" are minutes, "m/d/yyyy" a month.
        for (int i = at - 1; i >= 0; i--) {
            if (!literal.get(i) && "ymdhs".indexOf(lower.charAt(i)) >= 0) {
                if (lower.charAt(i) == 'h') {
                    return true;
                }
                break;
            }
        }
        for (int i = at + n; i < lower.length(); i++) {
            if (!literal.get(i) && "ymdhs".indexOf(lower.charAt(i)) >= 0) {
                return lower.charAt(i) == 's';
            }
        }
        return false;
    }

    private static String pad(long number, int width) {
        String text = String.valueOf(number);
        // Adds at most one zero: pad(5, 2) is "05", pad(123, 2) stays "123".
        return width >= 2 && text.length() < 2 ? "0" + text : text;
    }
}
