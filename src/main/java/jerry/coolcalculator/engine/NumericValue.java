/*
 * Holds a complex result with a status sign, plus static settings shared by the whole process:
 * display base, shown digits and the tolerance epsilon that matches them.
 */
package jerry.coolcalculator.engine;

public class NumericValue {
    public static int base = 10, digits = 10;

    public static int maxDigits = 15;

    public static double epsilon = 1E-10;

    public Complex value;

    public int sign;

    // maxDigits: digits a 52-bit mantissa holds in this base; shown digits default to 35 bits' worth
    public static void setBase(int base) {
        NumericValue.base = base;
        // Base 10 gives maxDigits 15 and digits 10, and base 16 gives 13 and 8. setDigits runs
        // only after maxDigits is updated because it clamps against it.
        maxDigits = (int) Math.floor((52.0 * Math.log(2.0)) / Math.log(base));
        setDigits((int) Math.floor((35.0 * Math.log(2.0)) / Math.log(base)));
    }

    public static void setDigits(int digits) {
        if (digits < 0)
            NumericValue.digits = 0;
        else if (digits > maxDigits)
            NumericValue.digits = maxDigits;
        else
            NumericValue.digits = digits;

        // After clamping to 0..maxDigits, epsilon is base^-digits, for example 1E-10 for 10
        // decimal digits.
        epsilon = NumericValue.digits > maxDigits ? 0.0
                : Math.pow(base, -NumericValue.digits);
    }

    public NumericValue(int sign) {
        this.value = new Complex(Double.NaN, Double.NaN);
        this.sign = sign;
    }

    public NumericValue(Complex value) {
        this.value = value;
        this.sign = 0;
    }

    public int getSign() {
        return sign;
    }

    public NumericValue parse(String text) {
        value.parse(text);
        return this;
    }

    public NumericValue setValue(Complex value) {
        this.value = value;
        return this;
    }

    /**
     * Only a positive sign counts as a problem; the Complex constructor sets it to 0.
     */
    public boolean isProblem() {
        return sign > 0;
    }

}
