/*
 * Converts number text to double and double back to text in bases 2 to 16. Input is either digits,
 * a base marker and an optional decimal exponent, or digits, '~' and a decimal base. Both paths
 * end in parseDigits, which checks each digit through digitValue. formatNumber chooses plain or
 * scientific form and hands the rounded digit output to formatDigits. BASE_MARKERS is the shared
 * table in which the marker at index b denotes base b.
 */
package jerry.coolcalculator.engine;

public class NumberBase {

    /**
     * Indexes 0 and 1 hold spaces so that the index of a marker equals its base; a space matches
     * at 0, which parseNumber does not treat as a marker.
     */
    private static final String BASE_MARKERS = "  \u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483";

    public static double parseNumber(String number) {
        int markerIndex = -1, base = 0;
        for (int i = 0; i < number.length(); i++) {
            int markerBase = BASE_MARKERS.indexOf(number.charAt(i));
            if (markerBase > 0) {
                markerIndex = i;
                base = markerBase;
                break;
            }
        }

        // A marker with no digits before it throws, and text with no marker falls back to the '~'
        // form. For example, "1A" followed by the base-16 marker and "2" gives 26 * 16^2 = 6656;
        // the exponent is decimal and may be negative.
        if (markerIndex == 0) {
            throw new NumberFormatException();
        } else if (markerIndex < 0) {
            return parseWithBase(number);
        } else {
            int exponent = markerIndex == number.length() - 1 ? 0
                    : Integer.parseInt(number.substring(markerIndex + 1));
            return parseDigits(number.substring(0, markerIndex), base) * Math.pow(base, exponent);
        }
    }

    private static double parseDigits(String decimal, int base) {
        // pointPos stops at the first '.', or at the length when there is none. An empty string
        // gives 0, and a second '.' or a sign reaches digitValue and throws. In base 8, "17.4" is
        // 1*8 + 7 + 4/8 = 15.5.
        int pointPos = 0;
        while (pointPos < decimal.length() && decimal.charAt(pointPos) != '.') ++pointPos;

        double sum = 0.0, mul = 1.0;
        for (int i = pointPos - 1; i >= 0; i--) {
            sum += digitValue(decimal.charAt(i), base) * mul;
            mul *= base;
        }
        mul = 1.0;
        for (int i = pointPos + 1; i < decimal.length(); i++) {
            mul /= base;
            sum += digitValue(decimal.charAt(i), base) * mul;
        }

        return sum;
    }

    private static int digitValue(char n, int base) {
        int value;
        // Only uppercase A to F count as digits above 9, and a digit not below the base, such as
        // '8' in base 8, throws.
        if (n >= '0' && n <= '9') value = n - '0';
        else if (n >= 'A' && n <= 'F') value = n - 'A' + 10;
        else throw new NumberFormatException();
        if (value >= base)
            throw new NumberFormatException();
        return value;
    }

    public static String formatNumber(double n, int base, int significantDigits) {
        // Only the magnitude is formatted, so the result never carries a minus sign.
        double absN = Math.abs(n);
        double maxN = Math.pow(base, significantDigits), minN = Math.pow(base, -significantDigits);
        StringBuilder buf;
        // Plain notation is used for zero and when the magnitude is strictly between base^-digits
        // and base^digits. Otherwise the mantissa is brought into [1, base) and followed by 'E' and
        // a decimal exponent.
        if ((absN < maxN && absN > minN) || absN == 0) {
            buf = new StringBuilder(formatDigits(absN, base, significantDigits));
            buf.append(base == 10 ? "" : Character.valueOf(BASE_MARKERS.charAt(base)));
        } else {
            int exponent = 0;
            // For example, 123456 in base 10 with 3 digits is at least 10^3, so it is divided down
            // to 1.23456 with exponent 5 and printed as 1.23E5.
            while (absN >= base) {
                ++exponent;
                absN /= base;
            }
            while (absN < 1.0) {
                --exponent;
                absN *= base;
            }
            buf = new StringBuilder(formatDigits(absN, base, significantDigits));
            if (base != 10) {
                buf.append(BASE_MARKERS.charAt(base));
            }
            buf.append('E');
            buf.append(exponent);
        }
        return buf.toString();
    }

    private static String formatDigits(double n, long base, int significantDigits) {
        int firstSignificant;
        final int bufferSize = 100;
        int[] digits = new int[bufferSize];


        // Slot 0 is a spare leading zero that catches rounding carries. firstSignificant is the
        // index of the units digit, clamped to 0 for values below 1 and for zero, whose log is
        // negative infinity. The slots after it hold fractional digits up to significantDigits +
        // 1, which is the rounding digit.
        firstSignificant = (int) Math.floor(Math.log(n) / Math.log(base)) + 1;
        if (firstSignificant < 0) firstSignificant = 0;

        long iPart = (long) Math.floor(n);
        double frac = n - iPart;
        for (int i = firstSignificant; i >= 0; i--) {
            digits[i] = (int) (iPart % base);
            iPart /= base;
        }
        for (int i = firstSignificant + 1; i <= significantDigits + 1; i++) {
            frac *= base;
            digits[i] = (int) Math.floor(frac);
            frac -= digits[i];
        }
        // Rounds half up on the extra digit. For 9.996 with 3 digits that digit is 6, so the carry
        // turns 9,9,9 into 0,0,0 and lands in slot 0; trailing zeros are then trimmed, giving
        // "10".
        if (digits[significantDigits + 1] * 2 >= base) {
            int i = significantDigits;
            ++digits[i];
            while (i > 0 && digits[i] == base) {
                digits[i] = 0;
                ++digits[i - 1];
                --i;
            }
        }
        // drop trailing zero digits behind the integer part
        int lastIndex = significantDigits;
        final String digChars = "0123456789ABCDEF";
        while (lastIndex >= 0 && lastIndex > firstSignificant
                && digits[lastIndex] <= 0)
            --lastIndex;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i <= lastIndex; i++) {
            if (firstSignificant <= 0 || i != 0 || digits[0] != 0)
                buf.append(digChars.charAt(digits[i]));
            if (i == firstSignificant && i < lastIndex) buf.append('.');
        }
        for (int i = lastIndex + 1; i <= firstSignificant; i++)
            buf.append('0');
        return buf.toString();
    }

    public static boolean isDigitSymbol(char s) {
        return BASE_MARKERS.indexOf(s) != -1;
    }

    public static double parseWithBase(String number) {
        // "101~2" gives 5. The '~' needs text on both sides, and the base must be 2 to 10, 12 or
        // 16.
        int tildePos = number.indexOf('~');
        int base;
        if (tildePos > 0 && tildePos < number.length() - 1) {
            base = Integer.parseInt(number.substring(tildePos + 1));
            if ((base >= 2 && base <= 10) || base == 12 || base == 16)
                return parseDigits(number.substring(0, tildePos), base);
            else
                throw new NumberFormatException();
        } else
            throw new NumberFormatException();
    }
}
