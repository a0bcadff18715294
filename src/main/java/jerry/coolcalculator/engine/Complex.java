package jerry.coolcalculator.engine;

/**
 * The number type of every calculation: a real part a and an imaginary part b, changed in place by
 * some callers. A value may also carry a text, such as a long factorial, a reduced fraction or a
 * message, which toString shows instead of the number.
 */
public class Complex {

    public double a, b;

    private String text;

    /**
     * 0 is a valid value; other codes mark an aborted computation.
     */
    private int status = 0;

    public Complex() {
        this(0.0, 0.0);
    }

    public Complex(double a) {
        this(a, 0.0);
    }

    public Complex(double a, double b) {
        this.a = a;
        this.b = b;
    }

    /**
     * A digit string, such as fact()'s, shown as it is and still usable as its number.
     */
    public Complex(String digits) {
        this(Double.parseDouble(digits));
        this.text = digits;
    }

    /**
     * isPrime()'s answer, true or false, with the value 1 or 0.
     */
    public Complex(boolean answer) {
        this(answer ? 1.0 : 0.0);
        this.text = String.valueOf(answer);
    }

    /**
     * A text shown for the given value, such as "3/2" for 1.5.
     */
    public Complex(String text, Complex value) {
        this(value.a, value.b);
        this.text = text;
    }

    public void parse(String text) {
        this.text = text;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isValid() {
        return status == 0;
    }

    public boolean isNaN() {
        return Double.isNaN(a) || Double.isNaN(b);
    }

    public boolean isFinite() {
        return isFiniteNumber(a) && isFiniteNumber(b);
    }

    public static boolean isFiniteNumber(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /**
     * The absolute value of each part; abs() is meant for real numbers.
     */
    public Complex abs() {
        return new Complex(Math.abs(a), Math.abs(b));
    }

    public Complex modulus() {
        return new Complex(norm());
    }

    public double norm() {
        return Math.hypot(a, b);
    }

    /**
     * -0.0 counts as 0, so a negative real number has the argument π, not -π.
     */
    public Complex argument() {
        return new Complex(Math.atan2(b + 0.0, a));
    }

    public static Complex add(Complex u, Complex v) {
        return new Complex(u.a + v.a, u.b + v.b);
    }

    public static Complex subtract(Complex u, Complex v) {
        return new Complex(u.a - v.a, u.b - v.b);
    }

    public static Complex negate(Complex u) {
        return new Complex(-u.a, -u.b);
    }

    public static Complex multiply(Complex u, Complex v) {
        // Real factors keep their zero imaginary part, so 2×∞ is ∞ and not ∞+NaN·i.
        if (u.b == 0 && v.b == 0)
            return new Complex(u.a * v.a);
        return new Complex(u.a * v.a - u.b * v.b, u.a * v.b + u.b * v.a);
    }

    public static Complex divide(Complex u, Complex v) {
        if (v.b == 0) {
            // A real divisor divides each part, and a zero part stays zero: 1/0 is ∞, 0/0 is NaN.
            if (u.b == 0)
                return new Complex(u.a / v.a);
            if (u.a == 0)
                return new Complex(0.0, u.b / v.a);
            return new Complex(u.a / v.a, u.b / v.a);
        }
        double d = v.a * v.a + v.b * v.b;
        return new Complex((u.a * v.a + u.b * v.b) / d, (u.b * v.a - u.a * v.b) / d);
    }

    /**
     * Real results stay exact, as 2^10 = 1024 and (-2)^3 = -8; otherwise the principal value
     * e^(v·ln u).
     */
    public static Complex pow(Complex u, Complex v) {
        if (u.b == 0 && v.b == 0 && (u.a >= 0 || v.a % 1 == 0))
            return new Complex(Math.pow(u.a, v.a));
        if (u.a == 0 && u.b == 0)
            return new Complex(v.a > 0 ? 0.0 : Double.NaN);
        return exp(multiply(v, ln(u)));
    }

    /**
     * The principal root: √-4 = 2i.
     */
    public static Complex sqrt(Complex z) {
        double r = z.norm();
        double im = Math.sqrt((r - z.a) / 2);
        return new Complex(Math.sqrt((r + z.a) / 2), z.b < 0 ? -im : im);
    }

    /**
     * Real input gives the real root: cbrt(-27) = -3.
     */
    public static Complex cbrt(Complex z) {
        if (z.b == 0)
            return new Complex(Math.cbrt(z.a));
        return pow(z, new Complex(1.0 / 3));
    }

    public static Complex exp(Complex z) {
        double r = Math.exp(z.a);
        if (z.b == 0)
            return new Complex(r);
        return new Complex(r * Math.cos(z.b), r * Math.sin(z.b));
    }

    public static Complex ln(Complex z) {
        return new Complex(Math.log(z.norm()), z.argument().a);
    }

    /**
     * log(base, x) = ln x / ln base: log(2,8) = 3.
     */
    public static Complex logBase(Complex base, Complex x) {
        return divide(ln(x), ln(base));
    }

    public static Complex log10(Complex z) {
        if (z.b == 0 && z.a >= 0)
            return new Complex(Math.log10(z.a));
        return divide(ln(z), new Complex(Math.log(10)));
    }

    public static Complex sin(Complex z) {
        return new Complex(Math.sin(z.a) * Math.cosh(z.b), Math.cos(z.a) * Math.sinh(z.b));
    }

    public static Complex cos(Complex z) {
        return new Complex(Math.cos(z.a) * Math.cosh(z.b), -Math.sin(z.a) * Math.sinh(z.b));
    }

    public static Complex tan(Complex z) {
        return divide(sin(z), cos(z));
    }

    /**
     * asin z = -i·ln(iz + √(1-z²)); real input within [-1, 1] gives the real angle.
     */
    public static Complex asin(Complex z) {
        if (z.b == 0 && Math.abs(z.a) <= 1)
            return new Complex(Math.asin(z.a));
        Complex w = ln(add(new Complex(-z.b, z.a), sqrt(subtract(new Complex(1.0), multiply(z, z)))));
        return new Complex(w.b, -w.a);
    }

    public static Complex acos(Complex z) {
        return subtract(new Complex(Math.PI / 2), asin(z));
    }

    /**
     * atan z = i/2·(ln(1-iz) - ln(1+iz)).
     */
    public static Complex atan(Complex z) {
        Complex w = subtract(ln(new Complex(1 + z.b, -z.a)), ln(new Complex(1 - z.b, z.a)));
        return new Complex(-w.b / 2, w.a / 2);
    }

    public static Complex sinh(Complex z) {
        return new Complex(Math.sinh(z.a) * Math.cos(z.b), Math.cosh(z.a) * Math.sin(z.b));
    }

    public static Complex cosh(Complex z) {
        return new Complex(Math.cosh(z.a) * Math.cos(z.b), Math.sinh(z.a) * Math.sin(z.b));
    }

    public static Complex tanh(Complex z) {
        return divide(sinh(z), cosh(z));
    }

    /**
     * asinh z = ln(z + √(z²+1)).
     */
    public static Complex asinh(Complex z) {
        return ln(add(z, sqrt(add(multiply(z, z), new Complex(1.0)))));
    }

    /**
     * acosh z = ln(z + √(z+1)·√(z-1)).
     */
    public static Complex acosh(Complex z) {
        Complex one = new Complex(1.0);
        return ln(add(z, multiply(sqrt(add(z, one)), sqrt(subtract(z, one)))));
    }

    /**
     * atanh z = (ln(1+z) - ln(1-z)) / 2.
     */
    public static Complex atanh(Complex z) {
        Complex one = new Complex(1.0);
        return divide(subtract(ln(add(one, z)), ln(subtract(one, z))), new Complex(2.0));
    }

    private static final double[] LANCZOS = {0.99999999999980993, 676.5203681218851,
            -1259.1392167224028, 771.32342877765313, -176.61502916214059, 12.507343278686905,
            -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};

    /**
     * The Lanczos approximation (g = 7), with the reflection Γ(z)Γ(1-z) = π/sin(πz) left of 1/2:
     * gamma(5) = 24, gamma(0.5) = √π.
     */
    public static Complex gamma(Complex z) {
        if (z.a < 0.5)
            return divide(new Complex(Math.PI),
                    multiply(sin(multiply(new Complex(Math.PI), z)), gamma(new Complex(1 - z.a, -z.b))));
        Complex w = new Complex(z.a - 1, z.b);
        Complex x = new Complex(LANCZOS[0]);
        for (int i = 1; i < LANCZOS.length; i++)
            x = add(x, divide(new Complex(LANCZOS[i]), new Complex(w.a + i, w.b)));
        Complex t = new Complex(w.a + 7.5, w.b);
        // √(2π)·t^(w+1/2)·e^(-t)·x, with the power and e^(-t) joined so that large z overflows later
        Complex power = exp(subtract(multiply(new Complex(w.a + 0.5, w.b), ln(t)), t));
        return multiply(multiply(new Complex(Math.sqrt(2 * Math.PI)), power), x);
    }

    public static Complex max(Complex u, Complex v) {
        return u.a >= v.a ? u : v;
    }

    public static Complex min(Complex u, Complex v) {
        return u.a <= v.a ? u : v;
    }

    /**
     * The text when there is one; else a, bi, a+bi or a-bi in the output base and precision of
     * NumericValue. A zero part, or one smaller than epsilon times the other, is left out, so
     * e^(iπ) shows -1.
     */
    @Override
    public String toString() {
        if (text != null)
            return text;
        if (isNaN())
            return "NaN";
        double absA = Math.abs(a), absB = Math.abs(b);
        boolean showA = absA > 0 && !(absA < NumericValue.epsilon * absB);
        boolean showB = absB > 0 && !(absB < NumericValue.epsilon * absA);
        StringBuilder buf = new StringBuilder();
        if (showA)
            buf.append(a < 0 ? "-" : "").append(formatPart(absA));
        if (showB)
            buf.append(b < 0 ? "-" : (showA ? "+" : "")).append(formatPart(absB)).append('i');
        return buf.length() == 0 ? "0" : buf.toString();
    }

    /**
     * NumberBase.formatNumber never returns for an infinity, so it is written here.
     */
    private static String formatPart(double absPart) {
        return Double.isInfinite(absPart) ? "∞"
                : NumberBase.formatNumber(absPart, NumericValue.base, NumericValue.digits);
    }
}
