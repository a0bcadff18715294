/*
 * Feeds expression strings to Calculator.calculate and checks the shown text of the returned
 * NumericValue, covering arithmetic, functions, calculus, output settings, memory, stopping and
 * special values. The calc helper requires a good result (sign 0) and the error helper requires a
 * problem result, where the text is the message. The output base and the last result are static
 * state that some tests change, so tests depend on resetting them.
 */
package jerry.coolcalculator.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 10 to 15 through Calculator.calculate, as MainActivity calls it, and the rules they rest on.
 */
public class CalculatorTest {

    /**
     * setBase changes the static output base; resetting to 10 after each test keeps later decimal
     * expectations valid whatever order JUnit runs the tests in.
     */
    @After
    public void resetOutput() {
        NumericValue.setBase(10);
    }

    /** The shown text of a good result. */
    private static String calc(String input) {
        NumericValue value = Calculator.calculate(input);
        // A null result fails here with the input as message, before getSign could throw.
        assertNotNull(input, value);
        // Only sign 0 counts as a good result, so NaN and ∞ must also come back with sign 0 to
        // pass.
        assertEquals(input + " gave " + value.value, 0, value.getSign());
        return value.value.toString();
    }

    /** The message of a failed calculation. */
    private static String error(String input) {
        NumericValue value = Calculator.calculate(input);
        // For a problem result the value text is the error message, which callers compare word for
        // word.
        assertEquals(input, true, value.isProblem());
        return value.value.toString();
    }

    /**
     * Arguments alternate input and expected text; an odd count throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static void check(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            assertEquals(pairs[i], pairs[i + 1], calc(pairs[i]));
    }

    @Test
    public void arithmetic() {
        // Precedence traced: 2^3^2 groups right, 3^2 = 9 then 2^9 = 512; -2^2 gives -4 so power
        // binds tighter than minus; 8-3-2 gives 3 so minus groups left.
        check("(1+2)×3", "9", "8-3-2", "3", "8/4÷2", "1", "2^3^2", "512", "-2^2", "-4", "2*3", "6",
                "2π", "6.283185307", "3(4)", "12", "1E5", "100000", "50%", "0.5", "√9", "3", "3!", "6",
                "i×i", "-1", "√-4", "2i", "sin(30°)", "0.5", "∞", "∞", "-∞", "-∞", "(1+2i)/(3-4i)", "-0.2+0.4i",
                "2×-3", "-6", "2÷-4", "-0.5");
    }

    @Test
    public void functions() {
        // mod(-7,3) gives -1, keeping the dividend's sign, and round(2.5) rounds half up to 3.
        check("pow(2,3)", "8", "sqrt(4)", "2", "cbrt(8)", "2", "cbrt(-27)", "-3", "root(8,3)", "2",
                "log(2,8)", "3", "lg(100)", "2", "ln(e)", "1", "exp(0)", "1", "A(4,2)", "12", "C(4,2)", "6",
                "prime(3)", "5", "isPrime(7)", "true", "isPrime(8)", "false", "round(2.335,2)", "2.34",
                "round(2.5)", "3", "reduc(6,4)", "3/2", "reduc(-6,4)", "-3/2", "gcd(12,18)", "6",
                "lcm(4,6)", "12", "angle(arg(1+i))", "45", "radian(180)", "3.141592654", "floor(2.7)", "2",
                "ceil(2.1)", "3", "mod(-7,3)", "-1", "abs(-123)", "123", "sign(-3)", "-1", "max(1,2)", "2",
                "min(1,2)", "1", "norm(3+4i)", "5", "re(1+2i)", "1", "im(1+2i)", "2", "conj(1+i)", "1-1i",
                "gamma(5)", "24", "gamma(0.5)", "1.772453851", "sin(π/2)", "1", "cos(π)", "-1",
                "tan(π/4)", "1", "arcsin(1)", "1.570796327", "arccos(1)", "0", "arctan(1)", "0.7853981634",
                "sinh(0)", "0", "cosh(0)", "1", "tanh(0)", "0", "arcsinh(0)", "0", "arccosh(1)", "0",
                "arctanh(0)", "0");
    }

    @Test
    public void functionErrors() {
        assertEquals("括号不匹配", error("pow(2,3"));
        assertEquals("没有函数 “foo()”", error("foo(1)"));
        assertEquals("函数 pow() 参数太少", error("pow(2)"));
        assertEquals("函数 sqrt() 参数太多", error("sqrt(1,2)"));
        assertEquals("函数pow() 参数不完整", error("pow(,2)"));
        assertEquals("gcd()参数必须是正整数", error("gcd(1.5,2)"));
        assertEquals("setBase()参数范围为2-16", error("setBase(20)"));
        assertEquals("无法计算 “3!2”", error("3!2"));
    }

    @Test
    public void calculus() {
        // sum adds the term at each integer x from the lower to the upper bound: 3·0 + 3·1 + 3·2 =
        // 9.
        check("∫(x^3,0,1)", "0.25", "lim(sin(x)/x,0)", "1", "diff(x^2,3)", "6", "fzero(x^2-4,1)", "2",
                "sum(3x,0,2)", "9", "eval(3x+1,2)", "7");
        assertEquals("上界小于下界", error("sum(x,2,0)"));
        // A and C leave the memoised 5 and 2 of the first term alone for the later ones
        check("sum(C(5,2),1,3)", "30", "sum(A(5,2),1,3)", "60");
        // a replayed term reports its error for a later x
        assertEquals("阶乘!只能运算自然数", error("sum(1+(x/2)!,0,2)"));
        assertEquals("无效的迭代器，某些情况下函数失效", error("fzero(floor(x),1)"));
    }

    @Test
    public void bigFactorial() {
        check("fact(5)", "120", "5!", "120", "fact(5)+1", "121", "fact(0)", "1");
        // All 158 digits of 100! are shown, so the factorial is exact and not cut to the decimal
        // precision.
        assertEquals("9332621544394415268169923885626670049071596826438162146859296389521759999322991560894146397615"
                + "6518286253697920827223758251185210916864000000000000000000000000", calc("fact(100)"));
        assertEquals("阶乘fact()参数必须是自然数", error("fact(-1)"));
    }

    @Test
    public void outputSettings() {
        // setPrec with no argument restores 10 places, which π then shows as 3.141592654.
        check("setPrec(3)", "精度设置为3位小数", "π", "3.14", "setPrec()", "精度设置为10位小数", "π", "3.141592654");
        assertEquals("精度范围为0-15位", error("setPrec(16)"));
        // In base 2, 2.5 is 10.1 and 5 is 101; input written as digits~base is read in that base,
        // so 12~12 is 12 + 2 = 14.
        check("setBase(2)", "输出进制设置为2进制，精度为35位小数", "5", "101⑵", "-2.5", "-10.1⑵",
                "setBase()", "输出进制设置为10进制，精度为10位小数", "101~2", "5", "FF~16", "255", "12~12", "14");
    }

    @Test
    public void memory() {
        Constants.setLastResult("5");
        check("ans×2", "10");
        Constants.setLastResult("3/2");
        check("ans", "1.5");
        calc("setBase(2)");
        // The last result is kept as text in base-2 form, yet is read back as 5 once the base is
        // 10 again.
        Constants.setLastResult("101⑵");
        calc("setBase(10)");
        check("ans", "5", "setReg(125)", "125", "reg+5", "130");
    }

    @Test
    public void stopEndsWithSign3() throws Exception {
        NumericValue[] result = new NumericValue[1];
        // The one-element array lets the lambda hand its result back to this thread.
        Thread thread = new Thread(() -> result[0] = Calculator.calculate("prime(100000)"));
        thread.start();
        Thread.sleep(200);
        // The 200 ms sleep lets prime(100000) start before stop; sign 3 marks the stopped result.
        Calculator.stop();
        thread.join(5000);
        // If the thread has not ended within 5000 ms, result[0] is still null and this line
        // throws.
        assertEquals(3, result[0].getSign());
    }

    @Test(timeout = 10000)
    public void formatting() {
        assertEquals("0", NumberBase.formatNumber(0, 10, 10));
        check("e^(πi)", "-1", "1E-20", "1E-20", "2E20", "2E20", "1/3", "0.3333333333", "2-3i", "2-3i",
                "0", "0", "0×5", "0", "1+0i", "1");
        check("0/0", "NaN");
    }

    @Test
    public void divisionByZero() {
        check("1/0", "∞", "-1/0", "-∞", "i/0", "∞i", "2×∞", "∞", "∞-∞", "NaN", "0×∞", "NaN");
    }

    @Test
    public void principalValues() {
        // Principal values traced: ln(-1) = πi; (-8)^(1/3) = 2(cos 60° + i·sin 60°) = 1 +
        // 1.732050808i.
        check("ln(-1)", "3.141592654i", "√(-4)", "2i", "√(3+4i)", "2+1i", "(-8)^(1/3)", "1+1.732050808i",
                "(-2)^3", "-8", "2^10", "1024", "2^-1", "0.5", "i^2", "-1", "arcsin(2)", "1.570796327-1.316957897i",
                "lg(-100)", "2+1.364376354i");
    }

    @Test
    public void gamma() {
        // gamma(0) is a pole, shown as ∞; gamma(-0.5) = -2√π ≈ -3.544907702.
        check("gamma(1)", "1", "gamma(-0.5)", "-3.544907702", "gamma(0)", "∞", "gamma(1+i)", "0.4980156681-0.1549498283i",
                "A(5,2)", "20", "C(10,3)", "120");
    }
}
