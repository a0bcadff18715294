/*
 * Evaluates a calculator expression over complex numbers, including built-in functions and numeric
 * calculus on expressions in x. The constructor strips whitespace and pre-scans brackets into
 * per-character tables of depth, matching bracket and argument separators. evaluateExpression then
 * rejects unbalanced input, builds a fresh memo and calls evalRange on the whole string. evalRange
 * works on inclusive index ranges: it splits them by operator precedence, records each split in
 * the memo, and hands name(...) ranges to callFunction. Derivatives, limits, integrals, root
 * searches and sums re-evaluate an argument's text range with different values bound to x, and
 * long loops poll the volatile running flag so that stop() from another thread can end them.
 */
package jerry.coolcalculator.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An instance is tied to one expression. The bracket tables built by the constructor are reused by
 * every evaluateExpression call, while the memo, the function cache and the run flags are reset on
 * each call.
 */
public class ExpressionEvaluator {
    /**
     * Every whitespace character is removed, so all indices stored in the tables refer to the
     * stripped string.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s");
    /**
     * Value returned by the argument-free form of the function handled as case 180; this class
     * only reads it.
     */
    private static Complex DEFAULT_VALUE = new Complex();

    // 高斯权重和节点
    private static final double[] GAUSS_NODES = {
            0.0,
            0.20119409399743451,
            0.3941513470775634,
            0.5709721726085388,
            0.7244177313601701,
            0.8482065834104272,
            0.937273392400706,
            0.9879925180204854
    }, GAUSS_WEIGHTS = {
            0.2025782419255613,
            0.19843148532711158,
            0.1861610000155622,
            0.16626920581699392,
            0.13957067792615432,
            0.10715922046717194,
            0.07036604748810812,
            0.03075324199611727
    };
    /**
     * Weights for interpolate4. The inner pair of samples gets (√2+1)/4 and the outer pair gets
     * (1−√2)/4, so the four weights sum to 1. K_SQRT2_PLUS_ONE sets how far the outer pair lies
     * from the point.
     */
    private static final Complex K_PLUS = new Complex((Math.sqrt(2) + 1) / 4), K_MINUS = new Complex((1 - Math.sqrt(2)) / 4),
            K_SQRT2_PLUS_ONE = new Complex(Math.sqrt(2) + 1);

    /**
     * 去除空白后的表达式字符串
     */
    private String expression;
    /**
     * 括号深度数组,第i个元素是expression中第i个字符所处的括号深度
     */
    private int[] depthAt;
    /**
     * 第i号下标为左括号时,openIndex[i]是自己的位置;为逗号或右括号时,openIndex[i]是其所属左括号的位置
     * 都不是则为-1
     */
    private int[] openIndex;
    /**
     * 第i号下标为左括号或逗号时,closeIndex[i]是其后同一层的下一个逗号或右括号的位置
     * 其他时候为-1
     */
    private int[] closeIndex;
    /**
     * 第i号下标为左括号时,argCount[i]是该括号内同一层逗号的数量
     * 其他时候为0
     */
    private int[] argCount;
    /**
     * Net count of '(' minus ')', for example 1 for "(1+2"; evaluateExpression refuses to evaluate
     * unless it is 0.
     */
    private int depth;
    /**
     * 使用子串记忆法来计算表达式
     */
    private MemoSlot[] memo;
    /**
     * FunctionDef found for the call that starts at each index, filled on first use by
     * callFunction and cleared by initMemo.
     */
    private FunctionDef[] functions;

    /**
     * 程序分析构造函数
     *
     * @param expression 表达式字符串
     */
    public ExpressionEvaluator(String expression) {
        // Stripping first means "sin (x)" is scanned as "sin(x)", and every table is sized to the
        // stripped length.
        this.expression = WHITESPACE.matcher(expression).replaceAll("");
        int length = this.expression.length();
        // Each table has one slot past the last character; the loop below writes only indices
        // below length, so that slot keeps the default 0.
        this.depthAt = new int[length + 1];
        this.openIndex = new int[length + 1];
        this.closeIndex = new int[length + 1];
        this.argCount = new int[length + 1];
        this.depth = 0;
        // Top of the open-bracket stack; -1 means no bracket is open.
        int position = -1;
        // stack holds the positions of open '(' characters. sepTop[k] holds the latest '(' or ','
        // at stack level k, so the next ',' or ')' at that level can be linked from it through
        // closeIndex.
        int[] stack = new int[length + 1], sepTop = new int[length + 1];
        this.depthAt[0] = 0;
        for (int i = 0; i < length; i++) {
            //初始化
            this.openIndex[i] = this.closeIndex[i] = -1;
            this.argCount[i] = 0;
            char c = this.expression.charAt(i);
            // A '(' and its ')' keep the outer depth, and only the characters between them are one
            // level deeper. In "f(a,b)" the f and both brackets are at depth 0, while a, the comma
            // and b are at depth 1. evalRange compares depths with its range start to find
            // top-level operators.
            if (i > 0) {
                this.depthAt[i] = this.depthAt[i - 1];
                //前一个字符是(时深度+1
                if (this.expression.charAt(i - 1) == '(')
                    this.depthAt[i]++;
                //遇到)深度-1
                if (c == ')')
                    this.depthAt[i]--;
            }
            if (c == '(') {
                // Push; the bracket is also the first link of its own separator chain.
                stack[++position] = i;
                this.openIndex[i] = i;
                sepTop[position] = i;
                this.depth++;
            } else if (position >= 0 && c == ',') {
                // A comma belongs to the innermost open bracket and extends that bracket's chain.
                // For "f(a,b)" the chain ends as closeIndex[1]=3 and closeIndex[3]=5, with
                // argCount[1]=1. A comma outside any bracket gets no table entries.
                this.openIndex[i] = stack[position];
                this.argCount[stack[position]]++;
                this.closeIndex[sepTop[position]] = i;
                sepTop[position] = i;
            } else if (c == ')') {
                // A ')' with nothing open leaves the tables alone but still lowers depth below.
                if (position >= 0) {
                    this.openIndex[i] = stack[position];
                    this.closeIndex[sepTop[position]] = i;
                    position--;
                }
                this.depth--;
            }
        }
    }

    /**
     * Computes x! exactly in decimal. Digits are kept one per int, least significant first; they
     * are multiplied by 2, 3, … x with carries and then read out as a digit string for Complex.
     * Callers pass a non-negative integral real part, and only the imaginary part is checked here.
     * When running is cleared, the result is built with 3.
     */
    private NumericValue factorial(Complex arg) {
        int i, r;
        double digitNo = 0;
        if (arg.b != 0) {
            NumericValue result = new NumericValue(2);
            result.parse("阶乘fact()参数必须是自然数");
            return result;
        }
        int x = (int) arg.a;
        for (i = 1; i <= x; i++) {
            if (!running)
                return new NumericValue(3);
            digitNo += Math.log10(i);
        }
        // The log10 sum equals log10(x!), so its floor plus one is the digit count: for x = 5,
        // log10(120) ≈ 2.08 gives 3 digits.
        int digitCount = (int) digitNo + 1;
        int[] elements = new int[digitCount];
        elements[0] = 1;
        //逐位保存数字,低位在前
        for (r = 2, i = 0; r <= x; r++) {
            for (int j = digitCount - 1; j >= 0; j--) {
                if (elements[j] != 0) {
                    i = j;
                    break;
                }
            }
            for (int j = 0; j <= i; j++) {
                if (!running) {
                    return new NumericValue(3);
                }
                elements[j] *= r;
            }
            addCarry(elements, i);
        }

        //跳过前导0
        for (int j = digitCount - 1; j >= 0; j--) {
            if (elements[j] != 0) {
                i = j;
                break;
            }
        }
        // Digits are appended from the top index found above down to 0; each slot holds a single
        // digit after carrying.
        StringBuilder holder = new StringBuilder();
        while (i >= 0) {
            if (!running) {
                return new NumericValue(3);
            }
            holder.append(elements[i--]);
        }
        return new NumericValue(new Complex(holder.toString()));
    }

    /**
     * Normalises digits 0..index after a multiplication. Lower slots keep their last digit and
     * pass the rest up, and the top slot spills into new slots until it fits. Going from 4! =
     * [4,2,0] times 5 gives [20,10,0]. Slot 0 keeps 0 and carries 2, slot 1 becomes 12, keeps 2
     * and writes 1 into slot 2, giving [0,2,1] = 120.
     */
    private void addCarry(int[] elements, int index) {
        int carry = 0;
        for (int i = 0; i <= index; i++) {
            elements[i] += carry;
            if (elements[i] <= 9)
                carry = 0;
            else if (elements[i] > 9 && i < index) {
                carry = elements[i] / 10;
                elements[i] %= 10;
            } else if (elements[i] > 9 && i >= index) {
                // i is advanced inside this loop, so once it ends the outer loop condition fails
                // and the method returns.
                while (elements[i] > 9) {
                    carry = elements[i] / 10;
                    elements[i] %= 10;
                    i++;
                    elements[i] = carry;
                }
            }
        }
    }

    /**
     * '=' and '√' count as operators here, so a sign right after either is taken as part of the
     * following operand.
     */
    private boolean isOperatorChar(char c) {
        return "+-*×/÷^=√".indexOf(c) >= 0;
    }

    /**
     * 判断表达式第index个字符是否为可以作为二元运算分割点的+-号
     * 紧跟在运算符或E之后的+-号不能作为分割点
     *
     * @param index 字符位置
     * @return 是否可以在此处分割
     */
    private boolean isBinarySignAt(int index) {
        // The first character can only be a leading sign, never a split point.
        if (index == 0)
            return false;
        if (expression.charAt(index) != '+' && expression.charAt(index) != '-')
            return false;
        // A sign after an operator, as in "2*-3", or after an exponent 'E', as in "1E-5", belongs
        // to the operand that follows.
        if (isOperatorChar(expression.charAt(index - 1)) || expression.charAt(index - 1) == 'E')
            return false;
        //前一个字符是数字符号时,向后扫描数字,判断+-是否属于一个带进制的数字
        if (NumberBase.isDigitSymbol(expression.charAt(index - 1))) {
            // The digits after the sign are scanned over the whole expression string, not just the
            // range being evaluated. Reaching the end of the string gives false, and finding no
            // digits gives true. Otherwise the sign splits only if the digits stop at a digit
            // symbol, a letter A to F or a '.'.
            int i, j;
            i = j = index + 1;
            while (i < expression.length() && expression.charAt(i) >= '0' && expression.charAt(i) <= '9')
                i++;
            if (i == expression.length())
                return false;
            if (i == j) {
                return true;
            } else {
                return NumberBase.isDigitSymbol(expression.charAt(i))
                        || expression.charAt(i) >= 'A' && expression.charAt(i) <= 'F'
                        || expression.charAt(i) == '.';
            }
        } else
            return true;
    }

    /**
     * Uses trial division of the real part by 2, 3, … up to √n. 9 is rejected at divisor 3, while
     * 2 passes because 2 already exceeds √2. A non-zero imaginary part gives a Complex with status
     * 3. The only caller passes positive integers.
     */
    private Complex isPrime(Complex arg) {
        if (arg.b != 0) {
            Complex error = new Complex();
            error.setStatus(3);
            return error;
        }
        double res = arg.a;
        // 1 has no divisor for the loop to find, so it is answered before the loop.
        if (res == 1)
            return new Complex(false);
        int j = 2;
        while (true) {
            double divisor = j;
            if (!(divisor <= Math.sqrt(res)))
                return new Complex(true);
            if (res % divisor == 0)
                return new Complex(false);
            j++;
        }
    }

    /**
     * Decides whether an unwritten multiplication sits between characters i−1 and i, so that
     * evalRange can split "2x", "2(3)" or ")(" with the right part starting at i. After a digit,
     * '.', ')' or 'π' it accepts letters, the listed constants, '(', '∫', '∞', '°', '%', '√' and
     * '!'. After '%', 'ћ', 'γ', 'φ' or 'Φ' it accepts letters, '(', '∫' and '√'. Two letters in a
     * row never split, which keeps function and constant names whole.
     */
    private boolean needsImplicitMultiply(int i) {
        if (i == 0)
            return false;
        char c1 = this.expression.charAt(i - 1);
        char c2 = this.expression.charAt(i);
        if (c1 >= '0' && c1 <= '9'
                || c1 == '.'
                || c1 == ')'
                || c1 == 'π') {
            // evalRange never hands a '!' here, because it tests for '!' before calling this.
            if (c2 == '∞'
                    || c2 == '°'
                    || c2 == '%'
                    || c2 == '√'
                    || c2 == '!')
                return true;
            //后面是字母(函数名或常量)或特殊常量
            if (c2 >= 'A' && c2 <= 'Z'
                    || c2 >= 'a' && c2 <= 'z'
                    || c2 == 'π' || c2 == 'ћ' || c2 == 'γ' || c2 == 'φ' || c2 == 'Φ'
            )
                return true;
            if (c2 == '('
                    || c2 == '∫')
                return true;
        }
        if (c2 >= 'A' && c2 <= 'Z'
                || c2 >= 'a' && c2 <= 'z'
                || c2 == '('
                || c2 == '∫'
                || c2 == '√'
        ) {
            if (c1 == '%')
                return true;
            if (c1 == 'ћ'
                    || c1 == 'γ'
                    || c1 == 'φ'
                    || c1 == 'Φ')
                return true;
        }
        return false;
    }

    /**
     * 通过逐项相乘和gamma函数计算组合数
     *
     * @param arg1 总数
     * @param arg2 选取数
     * @return 组合数
     */
    private Complex binomialCoefficient(Complex arg1, Complex arg2) {
        // Uses C(n,k) = n/k·C(n−1,k−1) while both exceed 1, then finishes with n!/(n−k)!/Γ(k+1).
        // For C(5,2), coeff becomes 5/2 with n = 4 and k = 1, then 4!/3!/Γ(2) = 4, giving 10.
        // Copies of arg1 and arg2 are decremented, so the caller's values, which may be memoised
        // numbers or the variable, stay as they are.
        arg1 = new Complex(arg1.a, arg1.b);
        arg2 = new Complex(arg2.a, arg2.b);
        Complex coeff = new Complex(1.0);
        // Each step peels off one factor n/k. A k of 1 or less from the start skips the loop and
        // leaves everything to the closing formula.
        while (arg1.a > 1 && arg2.a > 1) {
            coeff = Complex.multiply(new Complex(arg1.a / arg2.a), coeff);
            arg1.a -= 1;
            arg2.a -= 1;
            // An overflowed coefficient is returned at once instead of being multiplied further.
            if (!coeff.isFinite()) {
                return coeff;
            }
            // A stop request yields a Complex whose status is set to 2.
            if (!running) {
                Complex error = new Complex();
                error.setStatus(2);
                return error;
            }
        }
        // Only the real parts were decremented, so the imaginary parts of both arguments reach
        // permutation and gamma unchanged.
        coeff = Complex.multiply(
                Complex.divide(permutation(arg1, arg2), Complex.gamma(new Complex(arg2.a + 1, arg2.b))),
                coeff);
        return coeff;
    }

    /**
     * Counts primes from 2 upward by trial division until it reaches the arg.a-th one. For n = 3
     * it walks 2, 3, 4 (composite) and 5, and returns 5. The caller passes a positive integral
     * real part; a complex argument gets status 2.
     */
    private NumericValue nthPrime(Complex arg) {
        if (arg.b != 0) {
            NumericValue result = new NumericValue(2);
            result.parse("prime()参数不能是复数");
            return result;
        }
        double candidate = 2.0;
        double remaining = arg.a;
        while (true) {
            double divisor = 1.0;
            do {
                if (!running) {
                    return new NumericValue(3);
                }
                divisor += 1.0;
                //没有找到因子,candidate是质数
                if (divisor > candidate / divisor) {
                    remaining -= 1.0;
                    if (remaining == 0.0) {
                        return new NumericValue(new Complex(candidate));
                    }
                    divisor = 1.0;
                }
            } while (candidate % divisor != 0.0);
            candidate += 1.0;
        }
    }

    /**
     * Rebuilt for each evaluation, so splits, numbers and constant values recorded in an earlier
     * run are not reused.
     */
    private void initMemo() {
        this.functions = new FunctionDef[this.expression.length()];
        this.memo = new MemoSlot[this.expression.length()];
        for (int i = 0; i < this.memo.length; i++) {
            this.memo[i] = new MemoSlot();
            this.functions[i] = null;
        }
    }

    /**
     * Evaluates a range of the form name(args) ending in ')'; evalRange sends a range here only
     * after every operator split has failed. The arguments are found through the closeIndex chain
     * of the opening bracket and checked against the definition's allowed counts. All but the
     * first mode arguments are evaluated, and the call is dispatched on code plus argument count.
     */
    private NumericValue callFunction(int start, int end, Complex operand) {
        // end is exclusive here, so the text leaves out the final ')'.
        String fullName = this.expression.substring(start, end);
        FunctionDef functionDef;

        //缓存函数定义,避免重复生成子串
        if (this.functions[start] == null) {
            int index = fullName.indexOf('(');
            if (index == -1) {
                NumericValue result = new NumericValue(1);
                result.parse("没有函数 “" + fullName + "()”");
                return result;
            }
            fullName = fullName.substring(0, index);//找到名字

            functionDef = FunctionDef.findByName(fullName);
            if (functionDef == null) {
                NumericValue result = new NumericValue(1);
                result.parse("没有函数 “" + fullName + "()”");
                return result;
            }

            // Caching by start index means the name is looked up once per call site, even when
            // integrals or sums re-evaluate the call many times.
            this.functions[start] = functionDef;
        } else {
            functionDef = this.functions[start];
        }

        // The bracket position is taken from the definition's name length, so it relies on that
        // name matching the text before '('.
        int openParen = start + functionDef.name.length();//左括号的位置
        int argsStart = openParen + 1;//第一个参数的起点
        // "f()" has 0 arguments; otherwise the count is the bracket's comma count plus one, for
        // example 2 for "f(a,b)".
        int argc = this.expression.charAt(argsStart) == ')' ? 0 : this.argCount[openParen] + 1;
        //检查是否支持给定数量的参数
        for (int i = 0; i < functionDef.argCounts.length; i++) {
            if (argc == functionDef.argCounts[i])
                break;
            // The count must equal one of argCounts. When none matches, the error says too many if
            // the count exceeds the last entry and too few otherwise. With argCounts {1, 2}, a
            // count of 3 reports too many and 0 reports too few.
            if (i == functionDef.argCounts.length - 1) {
                NumericValue result = new NumericValue(2);
                if (argc > functionDef.argCounts[i]) {
                    result.parse("函数 " + functionDef.name + "() 参数太多");
                } else {
                    result.parse("函数 " + functionDef.name + "() 参数太少");
                }
                return result;
            }
        }
        //对参数求值,前mode个参数不求值
        Complex params[] = new Complex[argc];
        int c, i;
        // Each argument spans c+1 to closeIndex[c]−1 between consecutive links. In "f(a,b)" the
        // links 1→3→5 give the ranges 2..2 and 4..4.
        for (c = openParen, i = 0; this.closeIndex[c] >= 0 && i < argc; c = this.closeIndex[c], i++) {
            // The first mode entries stay null. They hold expression text such as an integrand,
            // which the calculus cases evaluate later by range.
            if (i >= functionDef.mode) {
                int argStart = c + 1;
                int argEnd = this.closeIndex[c] - 1;
                // An empty piece, such as the second one in "f(a,)", leaves no characters between
                // the links.
                if (argEnd < argStart) {
                    NumericValue result = new NumericValue(1);
                    result.parse("函数" + fullName + "() 参数不完整");
                    return result;
                }
                // Arguments see the caller's operand, so an x inside them takes the enclosing
                // value, for example the current integration point.
                NumericValue result = evalRange(argStart, argEnd, operand);
                if (result.isProblem()) {
                    result.parse("函数" + fullName + "()第" + (i + 1) + "个参数无效");
                    return result;
                }
                params[i] = result.value;
            }
        }
        String errorTips = "函数" + functionDef.name + "()需要";
        //函数编号*10+参数个数
        switch (functionDef.code + argc) {
            // Forms of one function share a code and differ only by argument count, so 211 and 212
            // are the one- and two-argument forms of round.
            case 11:
                return new NumericValue(Complex.exp(params[0]));
            case 21:
                return new NumericValue(Complex.ln(params[0]));
            case 31:
                // Gives the real part only; case 41 gives the imaginary part as a real number.
                return new NumericValue(new Complex(params[0].a));
            case 41:
                return new NumericValue(new Complex(params[0].b));
            case 51:
                return new NumericValue(Complex.sqrt(params[0]));
            case 61:
                return new NumericValue(params[0].abs());
            case 71:
                return new NumericValue(params[0].modulus());
            case 81:
                return new NumericValue(params[0].argument());
            case 91:
                return new NumericValue(Complex.sin(params[0]));
            case 101:
                return new NumericValue(Complex.cos(params[0]));
            case 111:
                return new NumericValue(Complex.tan(params[0]));
            case 121:
                return new NumericValue(Complex.asin(params[0]));
            case 131:
                return new NumericValue(Complex.acos(params[0]));
            case 141:
                return new NumericValue(Complex.atan(params[0]));
            case 151:
                return new NumericValue(Complex.gamma(params[0]));
            case 161:
                // floor and ceil act on each part separately.
                return new NumericValue(new Complex(Math.floor(params[0].a), Math.floor(params[0].b)));
            case 171:
                return new NumericValue(new Complex(Math.ceil(params[0].a), Math.ceil(params[0].b)));
            case 180:
                return new NumericValue(DEFAULT_VALUE);
            case 181:
                // Stores the argument through Constants.store and returns it unchanged.
                Constants.store(params[0]);
                return new NumericValue(params[0]);
            case 191:
                return new NumericValue(new Complex(params[0].a, -params[0].b));
            case 200:
                // Each part is drawn separately from Math.random, so both lie in [0, 1). Case 201
                // scales each part by the matching part of the argument.
                return new NumericValue(new Complex(Math.random(), Math.random()));
            case 201:
                return new NumericValue(new Complex(params[0].a * Math.random(), params[0].b * Math.random()));
            case 211:
                return new NumericValue(new Complex(Math.round(params[0].a), Math.round(params[0].b)));
            case 212: {
                // The digit count is rounded and must lie between 0 and 15. round(3.14159, 2)
                // scales by 100, rounds 314.159 to 314 and divides back to 3.14.
                double precision = Math.round(params[1].a);
                if (precision < 0) {
                    NumericValue result = new NumericValue(2);
                    result.parse("round()设置的精度过低");
                    return result;
                }
                if (precision > 15.0) {
                    NumericValue result = new NumericValue(2);
                    result.parse("round()设置的精度过高");
                    return result;
                }
                precision = Math.pow(10, precision);
                return new NumericValue(new Complex(Math.round(params[0].a * precision) / precision, Math
                        .round(params[0].b * precision) / precision));
            }
            case 222:
                // These ranges cover only the first argument's text, from argsStart to the first
                // separator.
                return derivative(argsStart, this.closeIndex[openParen] - 1, params[1]);
            case 223:
                return directionalDerivative(argsStart, this.closeIndex[openParen] - 1, params[1], params[2]);
            case 232:
                return limit(argsStart, this.closeIndex[openParen] - 1, params[1]);
            case 233:
                return directionalLimit(argsStart, this.closeIndex[openParen] - 1, params[1], params[2]);
            case 242:
                // Evaluates the first argument's text with x bound to the second argument.
                return evalRange(argsStart, this.closeIndex[openParen] - 1, params[1]);
            case 251:
                // With no start given, the root search begins at a random point with both parts in
                // [−1, 1).
                return findZero(argsStart, this.closeIndex[openParen] - 1, new Complex(Math.random() * 2 - 1, Math
                        .random() * 2 - 1));
            case 252:
                return findZero(argsStart, this.closeIndex[openParen] - 1, params[1]);
            case 263:
                return integrate(argsStart, this.closeIndex[openParen] - 1, params[1], params[2]);
            case 273:
                return sumRange(argsStart, this.closeIndex[openParen] - 1, params[1], params[2]);
            case 282:
                return new NumericValue(permutation(params[0], params[1]));
            case 292:
                return new NumericValue(combination(params[0], params[1]));
            case 300: {
                // Re-applies the current base and reports the current number of decimal digits.
                NumericValue.setBase(NumericValue.base);
                NumericValue result = new NumericValue(0);
                result.parse("精度设置为" + NumericValue.digits + "位小数");
                return result;
            }
            case 301: {
                if (params[0].b != 0) {
                    NumericValue result = new NumericValue(2);
                    result.parse("setPrec()参数不能是复数");
                    return result;
                }
                int prec = (int) Math.round(params[0].a);
                // Inclusive range 0 to maxDigits, after rounding.
                if (prec >= 0 && prec <= NumericValue.maxDigits) {
                    NumericValue.setDigits(prec);
                    NumericValue result = new NumericValue(0);
                    result.parse("精度设置为" + NumericValue.digits + "位小数");
                    return result;
                }
                NumericValue result = new NumericValue(2);
                result.parse("精度范围为0-" + NumericValue.maxDigits + "位");
                return result;
            }
            case 310: {
                NumericValue.setBase(10);
                NumericValue result = new NumericValue(0);
                result.parse("输出进制设置为10进制，精度为" + NumericValue.digits + "位小数");
                return result;
            }
            case 311: {
                if (params[0].b != 0) {
                    NumericValue result = new NumericValue(2);
                    result.parse("setBase()参数不能是复数");
                    return result;
                }
                int base = (int) Math.round(params[0].a);
                // Bases 2 to 16 inclusive, after rounding.
                if (base >= 2 && base <= 16) {
                    NumericValue.setBase(base);
                    NumericValue result = new NumericValue(0);
                    result.parse("输出进制设置为" + NumericValue.base +
                            "进制，精度为" + NumericValue.digits + "位小数");
                    return result;
                }
                NumericValue result = new NumericValue(2);
                result.parse("setBase()参数范围为2-16");
                return result;
            }
            case 321:
                return new NumericValue(Complex.cbrt(params[0]));
            case 331:
                return new NumericValue(Complex.log10(params[0]));
            case 342:
                return new NumericValue(Complex.max(params[0], params[1]));
            case 352:
                return new NumericValue(Complex.min(params[0], params[1]));
            case 361: {
                // % 1 == 0 requires an integral real part; a NaN fails it, because NaN % 1 is NaN.
                if (params[0].a % 1 == 0 && !(params[0].a < 0)) {
                    return factorial(params[0]);
                }
                NumericValue result = new NumericValue(2);
                result.parse("阶乘fact()参数必须是自然数");
                return result;
            }
            case 371: {
                // Same test, but zero is also refused here and in the prime test below.
                if (params[0].a % 1 == 0 && !(params[0].a <= 0)) {
                    return nthPrime(params[0]);
                }
                NumericValue result = new NumericValue(2);
                result.parse("Prime()参数必须是正整数");
                return result;
            }
            case 381: {
                if (params[0].a % 1 == 0 && !(params[0].a <= 0)) {
                    return new NumericValue(isPrime(params[0]));
                }
                NumericValue result = new NumericValue(2);
                result.parse("isPrime()参数必须是正整数");
                return result;
            }
            case 392: {
                if (params[0].a % 1 == 0 && params[1].a % 1 == 0
                        && !(params[0].a <= 0) && !(params[1].a <= 0)) {
                    return gcd(params[0], params[1]);
                }
                NumericValue result = new NumericValue(2);
                result.parse("gcd()参数必须是正整数");
                return result;
            }
            case 402: {
                if (params[0].a % 1 == 0 && params[1].a % 1 == 0
                        && !(params[0].a <= 0) && !(params[1].a <= 0)) {
                    return lcm(params[0], params[1]);
                }
                NumericValue result = new NumericValue(2);
                result.parse("lcm()参数必须是正整数");
                return result;
            }
            case 412:
                return new NumericValue(Complex.logBase(params[0], params[1]));
            case 421:
                if (params[0].b != 0) {
                    NumericValue result = new NumericValue(2);
                    result.parse("sign()参数不能是复数");
                    return result;
                }
                return new NumericValue(new Complex(Math.signum(params[0].a)));
            case 430:
                // Rounds a draw from [0, 1), giving 0 or 1.
                return new NumericValue(new Complex(Math.round(Math.random())));
            case 431:
                if (params[0].b != 0) {
                    NumericValue result = new NumericValue(2);
                    result.parse("randInt()参数不能是复数");
                    return result;
                }
                // Rounding a uniform draw makes the end values half as likely as the others. For n
                // = 2, 0 comes from [0, 0.5), 1 from [0.5, 1.5) and 2 from [1.5, 2), so 1 is drawn
                // twice as often as either end.
                return new NumericValue(new Complex(Math.round(Math.random() * params[0].a)));
            case 432: {
                if (params[0].b == 0 && params[1].b == 0) {
                    return new NumericValue(new Complex(Math.round(params[0].a + Math.random() *
                            (params[1].a - params[0].a))));
                }
                NumericValue result = new NumericValue(2);
                result.parse("randInt()参数不能是复数");
                return result;
            }
            case 442: {
                if (params[0].b == 0 && params[1].b == 0) {
                    // Java's % keeps the sign of the dividend, so mod(−7, 3) gives −1.
                    return new NumericValue(new Complex(params[0].a % params[1].a));
                }
                NumericValue result = new NumericValue(2);
                result.parse("mod()参数不能是复数");
                return result;
            }
            case 452:
                // The n-th root is taken as the power 1/n, so (8, 3) computes 8^(1/3) through
                // Complex.pow.
                return new NumericValue(Complex.pow(params[0], Complex.divide(new Complex(1.0), params[1])));
            case 461:
                return new NumericValue(Complex.sinh(params[0]));
            case 471:
                return new NumericValue(Complex.cosh(params[0]));
            case 481:
                return new NumericValue(Complex.tanh(params[0]));
            case 491:
                return new NumericValue(Complex.asinh(params[0]));
            case 501:
                return new NumericValue(Complex.acosh(params[0]));
            case 511:
                return new NumericValue(Complex.atanh(params[0]));
            case 521:
                // Case 521 divides by the same constant that 531 multiplies by, so the two cases
                // undo each other.
                return new NumericValue(Complex.divide(params[0], new Complex(0.017453292519943295)));
            case 531:
                return new NumericValue(Complex.multiply(params[0], new Complex(0.017453292519943295)));
            case 542: {
                if (params[0].a % 1 == 0 && params[1].a % 1 == 0) {
                    // Both real parts must be integral; signs and the zero and infinite cases are
                    // handled in reduceFraction.
                    return reduceFraction(params[0], params[1]);
                }
                NumericValue result = new NumericValue(2);
                result.parse("reduc()参数必须是整数");
                return result;
            }
            case 552:
                return new NumericValue(Complex.pow(params[0], params[1]));

            default: {
                // A count that argCounts accepts but that has no case of its own ends here. The
                // message reports the accepted counts, for example "1~2".
                if (functionDef.argCounts.length > 1) {
                    errorTips += functionDef.argCounts[0]
                            + "~" + functionDef.argCounts[functionDef.argCounts.length - 1];
                } else {
                    errorTips += functionDef.argCounts[0];
                }
                errorTips += "个参数";
                NumericValue result = new NumericValue(1);
                result.parse(errorTips);
                return result;
            }
        }
    }

    /**
     * Subtractive Euclid on doubles: for 12 and 18 it goes to 12, 6, then 6, 6, and returns 6. The
     * loop ends only when the two values meet, and case 392 checks for positive integers before
     * calling.
     */
    private NumericValue gcd(Complex param1, Complex param2) {
        if (param1.b == 0 && param2.b == 0) {
            double m = param1.a;
            double n = param2.a;
            while (m != n) {
                if (!running)
                    return new NumericValue(3);
                if (m > n)
                    m -= n;
                else
                    n -= m;
            }
            return new NumericValue(new Complex(m));
        }
        NumericValue result = new NumericValue(2);
        result.parse("gcd()参数不能是复数");
        return result;
    }

    /**
     * Evaluates expression[start..end] inclusive, with x bound to operand. A memo entry recorded
     * for this end is replayed first. Otherwise the range is tried as x, as a constant and as a
     * number, and then split at top-level operators in precedence order, with each split recorded
     * before recursing.
     */
    private NumericValue evalRange(int start, int end, Complex operand) {
        if (!running)
            return new NumericValue(3);
        // Reached for an empty operand, for example the right side of "1+".
        if (start > end) {
            NumericValue result = new NumericValue(1);
            result.parse("表达式语法错误");
            return result;
        }
        //按记忆表中已记录的分割方式求值
        MemoEntry memoEntry = this.memo[start].find(end);
        // Only numbers and constants store a value; other entries store just the split. Ranges
        // that depend on x are therefore recomputed for each operand, but without repeating the
        // operator scan.
        if (memoEntry != null) {
            switch (memoEntry.type) {
                case 0: // 数字
                case 10: // 常量
                    return new NumericValue(memoEntry.value);
                case 1: { // 二元加法
                    NumericValue left = evalRange(start, memoEntry.split - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(memoEntry.split + 1, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.add(left.value, right.value));
                }
                case 2: // 一元加法
                    return evalRange(start + 1, end, operand);
                case 3: { // 二元减法
                    NumericValue left = evalRange(start, memoEntry.split - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(memoEntry.split + 1, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.subtract(left.value, right.value));
                }
                case 4: { // 一元减法
                    NumericValue value = evalRange(start + 1, end, operand);
                    if (value.isProblem())
                        return value;
                    return new NumericValue(Complex.negate(value.value));
                }
                case 5: { // 乘法（*和×）
                    NumericValue left = evalRange(start, memoEntry.split - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(memoEntry.split + 1, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.multiply(left.value, right.value));
                }
                case 6: { // 除法
                    NumericValue left = evalRange(start, memoEntry.split - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(memoEntry.split + 1, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.divide(left.value, right.value));
                }
                case 7: { // 隐式乘法
                    NumericValue left = evalRange(start, memoEntry.split - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(memoEntry.split, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.multiply(left.value, right.value));
                }
                case 8: { // 幂运算
                    NumericValue left = evalRange(start, memoEntry.split - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(memoEntry.split + 1, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.pow(left.value, right.value));
                }
                case 9: { // 根号
                    NumericValue value = evalRange(start + 1, end, operand);
                    if (value.isProblem())
                        return value;
                    return new NumericValue(Complex.sqrt(value.value));
                }
                case 11: // 函数调用
                    return callFunction(start, end, operand);
                case 13: // 括号表达式
                    return evalRange(start + 1, end - 1, operand);
                case 14: { // 阶乘
                    NumericValue value = evalRange(start, memoEntry.split - 1, operand);
                    if (value.isProblem())
                        return value;
                    // The '!' must close the range, and its operand must be a non-negative
                    // integer.
                    if (memoEntry.split == end && value.value.a % 1 == 0 && !(value.value.a < 0))
                        return factorial(value.value);
                    // Anything else falls through to the scan below, which reports the error.
                    break;
                }
                default:
                    break;
            }
        }

        char c;
        String subExpr = this.expression.substring(start, end + 1);
        // x binds only when isValid or isNaN accepts the operand; evaluateExpression passes one
        // with a NaN imaginary part.
        if (subExpr.equals("x") && (operand.isValid() || operand.isNaN()))
            return new NumericValue(operand);
        // A range whose whole text is a constant name is recorded as type 10 together with its
        // value.
        Complex value = Constants.lookup(subExpr);
        if (value != null) {
            this.memo[start].recordValue(end, 10, value);
            return new NumericValue(value);
        }

        try // 检查单个数字
        {
            // These letters keep Double.parseDouble away from "NaN", "Infinity", hexadecimal forms
            // written with x and p, and lowercase exponents. Such texts go straight to the
            // operator scan.
            if (subExpr.indexOf('e') >= 0 || subExpr.indexOf('I') >= 0 || subExpr.indexOf('N') >= 0 ||
                    subExpr.indexOf('X') >= 0 || subExpr.indexOf('P') >= 0
                    || subExpr.indexOf('x') >= 0 || subExpr.indexOf('p') >= 0
            ) {
                throw new NumberFormatException();
            }
            try {
                // parseDouble also accepts a trailing D or F, as in "1D". Those texts, and any
                // that parseDouble rejects, go to NumberBase.parseNumber.
                if (subExpr.indexOf('D') >= 0 || subExpr.indexOf('F') >= 0) {
                    throw new NumberFormatException();
                }
                double number = Double.parseDouble(subExpr);
                this.memo[start].recordValue(end, 0, new Complex(number));
                return new NumericValue(new Complex(number));
            } catch (NumberFormatException e) {
                // If parseNumber throws NumberFormatException, the outer catch moves on to the
                // operator scan.
                double number = NumberBase.parseNumber(subExpr);//此调用可能出错
                this.memo[start].recordValue(end, 0, new Complex(number));
                return new NumericValue(new Complex(number));
            }
        } catch (NumberFormatException e) {
            // Binary + and − are tried first, from the right and only at the range's own depth, so
            // they bind loosest and the rightmost one splits. For a−b−c the left part a−b is
            // evaluated first and c is subtracted from it.
            int index = end;
            while (index > start) {
                c = this.expression.charAt(index);
                if (this.depthAt[index] == this.depthAt[start] && isBinarySignAt(index))
                    if (c == '+') {
                        this.memo[start].recordSplit(end, 1, index);
                        NumericValue left = evalRange(start, index - 1, operand);
                        if (left.isProblem()) {
                            return left;
                        }
                        NumericValue right = evalRange(index + 1, end, operand);
                        if (right.isProblem())
                            return right;
                        return new NumericValue(Complex.add(left.value, right.value));
                    } else if (c == '-') {
                        this.memo[start].recordSplit(end, 3, index);
                        NumericValue left = evalRange(start, index - 1, operand);
                        if (left.isProblem())
                            return left;
                        NumericValue right = evalRange(index + 1, end, operand);
                        if (right.isProblem())
                            return right;
                        return new NumericValue(Complex.subtract(left.value, right.value));
                    }
                index--;
            }

            // A leading sign covers the rest of the range, so "-2^2" is −(2^2) = −4 and "-2*3" is
            // −(2*3).
            if (this.expression.charAt(start) == '+') {
                this.memo[start].recordSplit(end, 2, -1);
                return evalRange(start + 1, end, operand);
            } else if (this.expression.charAt(start) == '-') {
                this.memo[start].recordSplit(end, 4, -1);
                NumericValue inner = evalRange(start + 1, end, operand);
                if (inner.isProblem())
                    return inner;
                return new NumericValue(Complex.negate(inner.value));
            }
            // Next come '!', '*', '×', '/', '÷' and implicit multiplication, again rightmost
            // first. So "8/2/2" gives (8/2)/2 = 2, and "2^3!" gives (2^3)! = 40320.
            index = end;
            while (index > start) {
                if (this.depthAt[index] == this.depthAt[start]) {
                    c = this.expression.charAt(index);
                    if (c == '!') {
                        this.memo[start].recordSplit(end, 14, index);
                        NumericValue inner = evalRange(start, index - 1, operand);
                        if (inner.isProblem()) return inner;
                        // Text after the '!', as in "3!2", cannot be evaluated.
                        if (index != end) {
                            //!后面还有内容,无法计算
                            NumericValue result = new NumericValue(1);
                            result.parse("无法计算 “" + subExpr + "”");
                            return result;
                        }
                        if (inner.value.a % 1 == 0 && !(inner.value.a < 0))
                            return factorial(inner.value);
                        NumericValue result = new NumericValue(2);
                        result.parse("阶乘!只能运算自然数");
                        return result;
                    } else if (c == '*' || c == '×') {
                        this.memo[start].recordSplit(end, 5, index);
                        NumericValue left = evalRange(start, index - 1, operand);
                        if (left.isProblem())
                            return left;
                        NumericValue right = evalRange(index + 1, end, operand);
                        if (right.isProblem()) {
                            return right;
                        }
                        return new NumericValue(Complex.multiply(left.value, right.value));
                    } else if (c == '/' || c == '÷') {
                        this.memo[start].recordSplit(end, 6, index);
                        NumericValue left = evalRange(start, index - 1, operand);
                        if (left.isProblem())
                            return left;
                        NumericValue right = evalRange(index + 1, end, operand);
                        if (right.isProblem())
                            return right;
                        return new NumericValue(Complex.divide(left.value, right.value));
                    } else if (needsImplicitMultiply(index)) {
                        // The right part starts at index itself, because no operator character is
                        // skipped; for this reason the memo stores index as the split.
                        this.memo[start].recordSplit(end, 7, index);
                        NumericValue left = evalRange(start, index - 1, operand);
                        if (left.isProblem())
                            return left;
                        NumericValue right = evalRange(index, end, operand);
                        if (right.isProblem())
                            return right;
                        return new NumericValue(Complex.multiply(left.value, right.value));
                    }
                }
                index--;
            }
            // '^' is found from the left, so "2^3^2" is 2^(3^2) = 512. Because '*' splits before
            // '^', "2*3^2" is 2*9 = 18.
            index = start;
            while (index <= end) {
                if (this.depthAt[index] == this.depthAt[start] && this.expression.charAt(index) == '^') {
                    this.memo[start].recordSplit(end, 8, index);
                    NumericValue left = evalRange(start, index - 1, operand);
                    if (left.isProblem())
                        return left;
                    NumericValue right = evalRange(index + 1, end, operand);
                    if (right.isProblem())
                        return right;
                    return new NumericValue(Complex.pow(left.value, right.value));
                }
                index++;
            }
            // A leading '√' binds tighter than '^', since "√4^2" already split at '^' into (√4)^2.
            if (this.expression.charAt(start) == '√') {
                this.memo[start].recordSplit(end, 9, -1);
                NumericValue inner = evalRange(start + 1, end, operand);
                if (inner.isProblem())
                    return inner;
                return new NumericValue(Complex.sqrt(inner.value));
            }
            // Any remaining valid form ends in ')'.
            if (this.expression.charAt(end) != ')') {
                NumericValue result = new NumericValue(1);
                result.parse("无法计算 “" + subExpr + "”");
                return result;
            }
            // A leading '(' is dropped together with the final ')'; anything else ending in ')' is
            // treated as a call.
            if (this.expression.charAt(start) == '(') {
                this.memo[start].recordSplit(end, 13, -1);
                return evalRange(start + 1, end - 1, operand);
            } else {
                this.memo[start].recordSplit(end, 11, -1);
                return callFunction(start, end, operand);
            }
        }
    }

    /**
     * Computes m·n / gcd, so 4 and 6 give 24/2 = 12. A gcd result whose getSign() is 2 is returned
     * as it is.
     */
    private NumericValue lcm(Complex param1, Complex param2) {
        if (param1.b != 0 || param2.b != 0) {
            NumericValue result = new NumericValue(2);
            result.parse("lcm()参数不能是复数");
            return result;
        }
        double m = param1.a;
        double n = param2.a;
        NumericValue gcdResult = gcd(param1, param2);
        if (gcdResult.getSign() == 2)
            return gcdResult;
        double lcm = m * n / gcdResult.value.a;
        return new NumericValue(new Complex(lcm));
    }

    /**
     * Applies a Gauss rule along the straight segment from a to b in the complex plane. sa is the
     * midpoint and h is half of b−a, so the integrand is sampled at sa and at sa ± node·h for
     * seven nodes, fifteen points in all. The weighted sum times h gives the estimate.
     */
    private Complex integrateGauss(int start, int end, Complex a, Complex b) {
        Complex h = new Complex(b.a - a.a, b.b - a.b);
        h = new Complex(h.a / 2, h.b / 2);
        Complex sa = new Complex((a.a + b.a) / 2, (a.b + b.b) / 2);
        // Entry 0 of both tables belongs to the midpoint; entries 1 to 7 are the symmetric pairs.
        int deg = 7;
        Complex[] y = new Complex[deg];
        Complex[] x = new Complex[deg];
        for (int i = 0; i < deg; i++) {
            y[i] = new Complex(sa.a + GAUSS_NODES[i + 1] * h.a, sa.b + GAUSS_NODES[i + 1] * h.b);
            x[i] = new Complex(sa.a - GAUSS_NODES[i + 1] * h.a, sa.b - GAUSS_NODES[i + 1] * h.b);
        }
        Complex result = evalRange(start, end, sa).value;
        Complex integrate = new Complex(result.a * GAUSS_WEIGHTS[0], result.b * GAUSS_WEIGHTS[0]);
        for (int i = 0; i < deg; i++) {
            y[i] = evalRange(start, end, y[i]).value;
            x[i] = evalRange(start, end, x[i]).value;
            integrate = Complex.add(integrate, new Complex((y[i].a + x[i].a) * GAUSS_WEIGHTS[i + 1],
                    (y[i].b + x[i].b) * GAUSS_WEIGHTS[i + 1]));
        }
        return Complex.multiply(integrate, h);
    }

    /**
     * 计算 u!/v! ,逐项相乘以减小溢出
     */
    private Complex factorialRatio(Complex u, Complex v) {
        // Walks u and v down by one, multiplying by u or dividing by v, and pairs them as u/v when
        // they are within 1 of each other so the product stays near 1. Whatever remains above 1 is
        // covered by Γ(u+1)/Γ(v+1). For u = 4 and v = 3 this gives ×4, then 3/3 and 2/2, leaving 1
        // and 1, so 4. A copy of u is walked down, so the caller's value stays; v is the caller's
        // fresh u−v.
        u = new Complex(u.a, u.b);
        Complex res = new Complex(1.0);
        while (true) {
            // Stops once either value falls to 1 or below.
            if (!(u.a > 1) || !(v.a > 1)) {
                break;
            }
            // Whichever side is ahead by at least 1 is consumed alone; otherwise one factor from
            // each side is taken as the ratio u/v.
            if (u.a - v.a >= 1) {
                res = Complex.multiply(new Complex(u.a), res);
                u.a -= 1.0;
            } else {
                if (v.a - u.a >= 1) {
                    res = Complex.divide(res, new Complex(v.a));
                } else {
                    res = Complex.multiply(new Complex(u.a / v.a), res);
                    u.a -= 1.0;
                }
                v.a -= 1.0;
            }
            if (!res.isFinite()) {
                return res;
            }
            if (!running) {
                Complex error = new Complex();
                error.setStatus(2);
                return error;
            }
        }
        // When both sides have reached the same value, the remaining gamma ratio is 1 and is
        // skipped.
        if (u.a != v.a || u.b != v.b) {
            res = Complex.multiply(
                    Complex.divide(Complex.gamma(new Complex(u.a + 1, u.b)),
                            Complex.gamma(new Complex(v.a + 1, v.b))), res);
        }
        return res;
    }

    /**
     * Checks the bounds and tries the integrand once at a. It then moves an infinite bound to the
     * upper side and refines a first Gauss estimate with adaptiveGauss.
     */
    private NumericValue integrate(int start, int end, Complex a, Complex b) {
        if (a.isNaN()) {
            NumericValue result = new NumericValue(2);
            result.parse("∫()无效的积分下界");
            return result;
        }
        if (b.isNaN()) {
            NumericValue result = new NumericValue(2);
            result.parse("∫()无效的积分上界");
            return result;
        }
        // Writes the integrand text to standard output.
        System.out.println(this.expression.substring(start, end + 1));
        // Evaluating at a first surfaces syntax errors in the integrand before any Gauss work.
        NumericValue res = evalRange(start, end, a);
        if (res.isProblem()) {
            return res;
        }
        Complex gauss;

        // With both ends infinite, the integral is split at 0 + iv, where v is the mean of the
        // finite imaginary parts, so (−∞, +∞) on the real line splits at 0. With only the lower
        // end infinite, the bounds are swapped and the result negated.
        if (Double.isInfinite(a.a)) {
            if (Double.isInfinite(b.a)) {
                double v = ((Complex.isFiniteNumber(a.b) ? a.b : 0.0) + (Complex.isFiniteNumber(b.b) ? b.b : 0.0)) / 2;
                NumericValue res1 = integrate(start, end, a, new Complex(0.0, v));
                NumericValue res2 = integrate(start, end, new Complex(0.0, v), b);
                return new NumericValue(Complex.add(res1.value, res2.value));
            }
            res = integrate(start, end, b, a);
            gauss = res.value;
            return new NumericValue(new Complex(-gauss.a, -gauss.b));
        }
        // 使用高斯-勒让德积分
        gauss = integrateGauss(start, end, a, b);
        // adaptiveGauss accepts a split when it changes the estimate by less than 200·eps, and eps
        // is quartered at each deeper level.
        return adaptiveGauss(start, end, a, b, gauss, 1.0000000000000001e-16, 0);
    }

    /**
     * When both arguments are real and the quotient is finite and non-zero, returns the quotient
     * together with its reduced fraction as text.
     */
    private NumericValue reduceFraction(Complex numerator, Complex denominator) {
        if (numerator.b == 0 && denominator.b == 0) {
            Complex quotient = Complex.divide(numerator, denominator);
            if (!quotient.isNaN())
                if (quotient.a != 0)
                    if (!Double.isInfinite(quotient.a)) {
                        Complex absNumerator = numerator.abs();
                        Complex absDenominator = denominator.abs();
                        NumericValue gcdResult = gcd(absNumerator, absDenominator);
                        if (gcdResult.getSign() == 2)
                            return new NumericValue(2);
                        double gcd = gcdResult.value.a;
                        // A '-' is added only when one value is negative and the other positive:
                        // (−6, 8) gets it, while (−6, −8) does not.
                        String sign = ((numerator.a < 0 || denominator.a < 0) && (numerator.a > 0 || denominator.a > 0)) ?
                                "-"
                                : "";

                        return new NumericValue(new Complex(sign + new Complex(absNumerator.a / gcd)
                                .toString() +
                                "/"
                                + new Complex(absDenominator.a / gcd).toString(), quotient));
                    }
            // A zero, NaN or infinite quotient is returned as a plain number, so reduc(0, 5) gives
            // 0.
            return new NumericValue(quotient);
        }
        NumericValue result = new NumericValue(2);
        result.parse("reduc()参数不能是复数");
        return result;
    }

    /**
     * For a finite point, estimates f at the point without evaluating there, using samples at
     * point ± step and point ± (√2+1)·step. The odd terms of each pair cancel, and the weights
     * also cancel the step² term, since (√2+1) − (√2+1)²(√2−1) = 0.
     */
    private NumericValue interpolate4(int start, int end, Complex point, Complex step) {
        boolean fixedStep = point.isFinite();
        Complex s1, s2, s3, s4;
        if (fixedStep) {
            s1 = Complex.add(point, step);
            s2 = Complex.add(point, Complex.multiply(step, K_SQRT2_PLUS_ONE));
            s3 = Complex.subtract(point, step);
            s4 = Complex.subtract(point, Complex.multiply(step, K_SQRT2_PLUS_ONE));
        } else {
            // When the point is not finite, samples are taken at 1, 2, 3 and 4 times the unit
            // direction, whatever the size of step. They are extrapolated as a cubic in 1/t
            // to 1/t = 0. The weights −1, 24, −81 and 64 over 6 sum to 1, so a constant function
            // gives that constant back.
            double g = step.norm();
            s1 = new Complex(step.a / g, step.b / g);
            s2 = new Complex(s1.a * 2, s1.b * 2);
            s3 = new Complex(s1.a * 3, s1.b * 3);
            s4 = new Complex(s1.a * 4, s1.b * 4);
        }
        // Any error from evaluating a sample is returned at once.
        NumericValue result = evalRange(start, end, s1);
        if (result.isProblem())
            return result;
        s1 = result.value;
        result = evalRange(start, end, s2);
        if (result.isProblem())
            return result;
        s2 = result.value;
        result = evalRange(start, end, s3);
        if (result.isProblem())
            return result;
        s3 = result.value;
        result = evalRange(start, end, s4);
        if (result.isProblem())
            return result;
        s4 = result.value;
        Complex s = fixedStep ? Complex.add(Complex.multiply(Complex.add(s1, s3), K_PLUS),
                Complex.multiply(Complex.add(s2, s4), K_MINUS)) : new Complex((-s1.a + 24 * s2.a -
                81 * s3.a + 64 * s4.a) / 6, (-s1.b + 24 * s2.b - 81 * s3.b + 64 * s4.b) / 6);
        return new NumericValue(s);
    }

    /**
     * 排列数 u!/(u-v)!
     */
    public Complex permutation(Complex u, Complex v) {
        // For u = 5 and v = 2 this asks factorialRatio for 5!/3!. It multiplies by 5 and 4, pairs
        // 3/3 and 2/2, and returns 20.
        return factorialRatio(u, Complex.subtract(u, v));
    }

    /**
     * Averages Richardson central differences taken along eight step directions of length 1e-5.
     * For an analytic function the eight estimates agree. For conj(z) each estimate is conj(h)/h,
     * so the eight are the eighth roots of unity: their mean is 0 and their spread triggers the
     * warning.
     */
    NumericValue derivative(int start, int end, Complex p) {
        int i;
        int directions = 8;
        double spread = 0;
        Complex[] derivatives = new Complex[directions];
        Complex sum = new Complex(0.0);
        NumericValue result;
        for (i = 0; i < directions; ++i) {
            // The angles i·π/8 cover only a half-turn, because a central difference gives the same
            // result for h and −h.
            double theta = i * 2 * Math.PI / 16;
            Complex h = new Complex(Math.cos(theta) * 0.00001, Math.sin(theta) * 0.00001);
            result = richardsonLimit(start, end, p, h);
            if (result.isProblem())
                return result;
            derivatives[i] = result.value;
            sum = Complex.add(sum, derivatives[i]);
        }
        sum.a /= directions;
        sum.b /= directions;
        for (i = 0; i < directions; ++i)
            spread += Complex.subtract(derivatives[i], sum).norm();
        result = new NumericValue(sum);
        // The warning is attached at most once per evaluation; evaluateExpression resets
        // warnedInvalid.
        if (!this.warnedInvalid && spread > 0.00001) {
            this.warnedInvalid = true;
            result.parse("函数在某些区间下无效");
        }
        return result;
    }

    /**
     * Normalises the direction to a step of length 1e-5 and takes one Richardson estimate along
     * it. A zero or non-finite direction gets status 2.
     */
    NumericValue directionalDerivative(int start, int end, Complex p, Complex vector) {
        if ((vector.a == 0 && vector.b == 0) || !vector.isFinite()) {
            NumericValue result = new NumericValue(2);
            result.parse("无效的方向值");
            return result;
        }
        double g = vector.modulus().a;
        NumericValue res = richardsonLimit(start, end, p,
                new Complex(vector.a / g * 0.00001, vector.b / g * 0.00001));
        if (res.isProblem())
            return res;
        return new NumericValue(res.value);
    }

    /**
     * 带松弛系数的割线法迭代求零点
     */
    NumericValue secantSearch(int start, int end, Complex p, Complex step, int iterations) {
        NumericValue res = evalRange(start, end, p);
        if (res.isProblem())
            return res;
        Complex increment = Complex.divide(res.value, derivative(start, end, p).value);
        if (increment.isNaN()) {
            NumericValue result = new NumericValue(2);
            result.parse("无效的初始值");
            return result;
        }
        Complex z = p;
        Complex last = Complex.subtract(p, increment);
        Complex value = evalRange(start, end, last).value;
        // A first step shorter than 1e-20 that lands where |f| is below 1e-20 is accepted at once.
        if (increment.norm() < 1E-20 && value.norm() < 1E-20) {
            return new NumericValue(last);
        }
        // The second quotient uses a derivative taken along the Newton step, not the
        // eight-direction average.
        Complex df = Complex.divide(value, directionalDerivative(start, end, last, increment).value);
        if (df.isNaN()) {
            NumericValue result = new NumericValue(2);
            result.parse("无效的初始值");
            return result;
        }

        NumericValue result = new NumericValue(0);
        List<Complex> iters = new ArrayList<>();
        double min = 1E200;
        int bestIndex = 0;
        int i = 0, invalid = 0;
        while (i <= iterations) {
            if (!running)
                return new NumericValue(3);
            // This is the secant root of q = f/f' through (z, increment) and (last, df), with the
            // move from last multiplied by the relaxation factor step.
            Complex next = Complex.subtract(last, Complex.multiply(
                    Complex.divide(Complex.multiply(Complex.subtract(last, z), df),
                            Complex.subtract(df, increment)), step));
            double dist = Complex.subtract(last, next).norm();
            iters.add(next);
            // bestIndex marks the smallest move so far, the first one until another is compared.
            // Twenty moves in a row without improvement, or a non-finite point, end the search. It
            // succeeds only when that smallest move is at most 1e-20 and |f| is at most 1e-18.
            if (i > 0) {
                if (dist < min) {
                    bestIndex = i;
                    min = dist;
                    invalid = 0;
                } else
                    ++invalid;
                if (!next.isFinite() || invalid > 20) {
                    Complex best = iters.get(bestIndex);
                    if (!(min > 1E-20) && !(value.norm() > 1E-18))
                        return new NumericValue(best);
                    result = new NumericValue(1);
                    result.parse("无效的迭代器，某些情况下函数失效");
                    break;
                }
            }
            // Each new point costs one evaluation of f and one full eight-direction derivative.
            value = evalRange(start, end, next).value;
            Complex nextDf = Complex.divide(value, derivative(start, end, next).value);
            if (!nextDf.isNaN()) {
                ++i;
                increment = df;
                df = nextDf;
                z = last;
                last = next;
                continue;
            }
            // With relaxation below 1, a NaN quotient returns the current result unchanged; with
            // relaxation 1 it becomes status 2.
            if (step.a != 1.0)
                return result;
            result = new NumericValue(2);
            result.parse("无效的迭代，函数在某些区间无效");
            break;
        }
        return result;
    }

    /**
     * Splits [a, b] at mid, integrates both halves with integrateGauss, and compares their sum
     * with the parent estimate s1. It recurses on the halves with eps/4 until the difference is
     * below 200·eps or the depth reaches 20.
     */
    NumericValue adaptiveGauss(int start, int end, Complex a, Complex b, Complex s1, double eps, int depth) {
        if (!running) {
            return new NumericValue(3);
        }
        // integrate never passes an infinite a; this branch returns 0 with status 3.
        if (Double.isInfinite(a.a)) {
            NumericValue result = new NumericValue(3);
            result.setValue(new Complex(0.0));
            return result;
        }
        Complex mid;
        // With b infinite, mid moves outward from a. It lies at distance exp(2|a|) while 2|a| < 1,
        // and at |a| times the factor in the code otherwise. From a = 0 the points are 1, then
        // about 7.39, then about 54.6. Past |a| = 1e5 the tail is cut off as 0 with status −1.
        if (Double.isInfinite(b.a)) {
            double absA = Math.abs(a.a);
            if (!(absA <= 1E5)) {
                NumericValue result = new NumericValue(-1);
                result.setValue(new Complex(0.0));
                return result;
            }
            double twice = 2 * absA;
            double val;
            if (twice < 1) {
                val = Math.exp(twice);
            } else {
                val = absA * 7.3890560989306495;
            }
            if (b.a > 0)
                mid = new Complex(val, a.b);
            else
                mid = new Complex(-val, a.b);
        } else
            mid = new Complex((a.a + b.a) / 2, (a.b + b.b) / 2);
        Complex s2 = integrateGauss(start, end, a, mid);
        Complex s3 = integrateGauss(start, end, mid, b);
        // Non-finite halves are left out of s4, so their part is covered only through recursion.
        Complex s4 = new Complex(0.0);
        if (s2.isFinite())
            s4 = Complex.add(s4, s2);
        if (s3.isFinite())
            s4 = Complex.add(s4, s3);
        Complex testError = Complex.subtract(s1, s4);
        if (testError.isValid() && testError.norm() < 200 * eps)
            return new NumericValue(s4);
        // At depth 20 the current sum is returned. A single warning per evaluation is added if the
        // difference still exceeds 1000·eps.
        if (depth >= 20) {
            NumericValue result = new NumericValue(s4);
            if (!this.warnedUnstable && testError
                    .modulus().a > 1000 * eps) {
                this.warnedUnstable = true;
                result.parse("某些情况下函数失效");
            }
            return result;
        }
        NumericValue res1 = adaptiveGauss(start, end, a, mid, s2, eps / 4, depth + 1);
        NumericValue res2 = adaptiveGauss(start, end, mid, b, s3, eps / 4, depth + 1);
        // The halves' values are added into a new result, so statuses or messages set on them are
        // not passed up.
        Complex s = Complex.add(res1.value, res2.value);
        return new NumericValue(s);
    }

    /**
     * running is volatile, so a stop from another thread is seen by the polling code.
     * evaluateExpression sets it back to true, so a stop made before that call has no effect.
     */
    public void stop() {
        this.running = false;
    }

    public Complex combination(Complex u, Complex v) {
        return binomialCoefficient(u, v);
    }

    /**
     * Resets the run flags, rejects unbalanced brackets, rebuilds the memo and evaluates the whole
     * stripped string. An empty string reaches evalRange with end −1 and gets a syntax error.
     */
    public NumericValue evaluateExpression() {
        NumericValue result;
        running = true;
        warnedUnstable = false;
        warnedInvalid = false;
        if (depth != 0) {
            result = new NumericValue(1);
            result.parse("括号不匹配");
            return result;
        }
        initMemo();
        // At top level the operand for x has real part 0 and imaginary part NaN.
        result = evalRange(0, expression.length() - 1, new Complex(0.0, Double.NaN));
        return result;
    }

    /**
     * An infinite real or imaginary point becomes a one-sided limit along that axis. Otherwise,
     * eight directions over a half-turn each shrink the step from 0.1 by a factor of 0.9 down to
     * 1e-10, at most 197 steps, and feed interpolate4. Directions whose estimates never settle to
     * within 1e-5 are dropped, and the rest are averaged.
     */
    public NumericValue limit(int start, int end, Complex point) {
        final int directions = 8;
        if (Double.isInfinite(point.a)) {
            return directionalLimit(start, end, point, new Complex(!(point.a > 0) ? -1.0 : 1.0));
        }
        if (Double.isInfinite(point.b)) {
            return directionalLimit(start, end, point, new Complex(0.0, !(point.b > 0) ? -1.0 : 1.0));
        }
        Complex[] lim = new Complex[directions];
        Complex sum = new Complex(0.0);
        int count = 0;
        for (int i = 0; i < directions; ++i) {
            List<Complex> values = new ArrayList<>();
            double minDistance = 1E200;
            double step = 0.1;
            int index = 0;
            int unchanged = 0;
            int minIndex = -1;
            while (step >= 1E-10) {
                double theta = i * Math.PI / directions;
                NumericValue res = interpolate4(start, end, point,
                        new Complex(Math.cos(theta) * step, Math.sin(theta) * step));
                if (res.isProblem()) {
                    NumericValue result = new NumericValue(1);
                    result.parse("未找到极限");
                    return result;
                }
                Complex value = res.value;
                if (index > 0) {
                    Complex distance = Complex.subtract(value, values.get(index - 1));
                    double dist = distance.modulus().a;
                    if (dist < minDistance) {
                        minDistance = dist;
                        minIndex = index;
                        unchanged = 0;
                    } else
                        ++unchanged;
                    // Twenty-one steps in a row without a smaller change end this direction early.
                    if (unchanged > 20)
                        break;
                }
                values.add(value);
                step *= 0.9;
                ++index;
            }
            if (minDistance > 1E-5)
                (new NumericValue(-1)).parse("函数可能没有收敛");
            else {
                // The earlier value of the pair with the smallest change is kept. minIndex is at
                // least 1 here, because a change below 1e-5 was recorded.
                Complex valm = values.get(minIndex - 1);
                sum = Complex.add(sum, valm);
                lim[count] = valm;
                count++;
            }
        }
        if (count == 0) {
            NumericValue result = new NumericValue(1);
            result.parse("未找到极限");
            return result;
        }
        // Takes the mean of the accepted directions. If their summed distance from the mean
        // exceeds 1e-5, a warning is added but the value is kept.
        sum.a /= count;
        sum.b /= count;
        double dist = 0;
        for (int i = 0; i < count; ++i)
            dist += Complex.subtract(lim[i], sum).norm();
        NumericValue result = new NumericValue(sum);
        if (dist > 1E-5)
            result.parse("函数可能没有收敛到预期精度");
        return result;
    }

    /**
     * 中心差分
     */
    NumericValue centralDifference(int start, int end, Complex p, Complex h) {
        NumericValue res = evalRange(start, end, Complex.subtract(p, h));
        if (res.isProblem())
            return res;
        Complex fp = res.value;
        if (!fp.isValid())
            return new NumericValue(-1);
        res = evalRange(start, end, Complex.add(p, h));
        if (res.isProblem())
            return res;
        Complex fq = res.value;
        Complex der = Complex.divide(Complex.subtract(fq, fp), new Complex(2 * h.a, 2 * h.b));
        return new NumericValue(der);
    }

    /**
     * Runs secantSearch from the same start with relaxation 1, 0.7, 0.49, … down to 0.7⁸ ≈ 0.058,
     * nine tries in all. Each try allows round(1500/√relaxation) iterations, 1500 at first and
     * 6247 at the last. A problem or a valid value ends the search; a status −1 result stops the
     * retries and reports failure.
     */
    NumericValue findZero(int start, int end, Complex initialValue) {
        int maxIterations;
        double relaxation;
        for (relaxation = 1.0; relaxation > 0.05; relaxation *= 0.7) {
            if (!running) {
                return new NumericValue(3);
            }
            maxIterations = (int) Math.round(1500 / Math.sqrt(relaxation));
            NumericValue res = secantSearch(start, end, initialValue, new Complex(relaxation), maxIterations);
            if (res.isProblem())
                return res;
            if (res.value.isValid() && !res.value.isNaN())
                return res;
            if (res.getSign() == -1)
                break;
            if (relaxation == 1)
                res.parse("尝试 Under-Relaxation 方法");
        }
        NumericValue result = new NumericValue(1);
        String subExpr = this.expression.substring(start, end + 1);
        result.parse("寻找函数零点 " + subExpr + " 失败");
        return result;
    }

    /**
     * The h² error of a central difference is four times larger at 2h, so the combination cancels
     * it. For f(z) = z³ at 0 with real h, D(h) = h² and D(2h) = 4h², giving (4h² − 4h²)/3 = 0 =
     * f′(0).
     */
    NumericValue richardsonLimit(int start, int end, Complex z, Complex h) {
        // Richardson 外推: (4D(h) - D(2h)) / 3
        NumericValue res = centralDifference(start, end, z, h);
        if (res.isProblem())
            return res;
        if (!res.value.isValid())
            return new NumericValue(-1);
        Complex twiceH = new Complex(2 * h.a, 2 * h.b);
        NumericValue result = centralDifference(start, end, z, twiceH);
        if (result.isProblem())
            return result;
        Complex dH = res.value;
        Complex d2H = result.value;
        Complex der = Complex.divide(
                new Complex(4 * dH.a - d2H.a,
                        4 * dH.b - d2H.b),
                new Complex(3.0));
        return new NumericValue(der);
    }

    /**
     * Uses the same step schedule as one direction of limit, along the normalised vector. It
     * returns the earlier value of the pair with the smallest change when that change is at most
     * 1e-5; otherwise it returns status 1 with a warning. minIndex below 1 means no smaller change
     * was ever recorded.
     */
    public NumericValue directionalLimit(int start, int end,
                                         Complex p, Complex vector) {
        if ((vector.a == 0 && vector.b == 0)
                || !vector.isFinite()) {
            NumericValue result = new NumericValue(2);
            result.parse("无效的方向值");
            return result;
        }
        List<Complex> values = new ArrayList<>();
        double minDistance = 1E200;
        int minIndex = -1;
        double g = vector.modulus().a;
        double step = 0.1;
        int i = 0, unchanged = 0;
        while (step >= 1E-10) {
            NumericValue res = interpolate4(start, end, p,
                    new Complex(vector.a / g * step,
                            vector.b / g * step));
            if (res.isProblem()) {
                NumericValue result = new NumericValue(1);
                result.parse("未找到极限");
                return result;
            }
            Complex value = res.value;
            if (i > 0) {
                Complex distance = Complex.subtract(value, values.get(i - 1));
                double dist = distance.modulus().a;
                if (dist < minDistance) {
                    minDistance = dist;
                    minIndex = i;
                    unchanged = 0;
                } else
                    ++unchanged;
                if (unchanged > 20)
                    break;
            }
            values.add(value);
            step *= 0.9;
            ++i;
        }
        NumericValue result;
        if (minIndex < 1) {
            result = new NumericValue(1);
        } else {
            Complex finalValue = values.get(minIndex - 1);
            if (!(minDistance > 1E-5))
                return new NumericValue(finalValue);
            result = new NumericValue(1);
        }
        result.parse("函数在给定点上可能没有收敛");
        return result;
    }

    /**
     * Adds f over real parts from from.a to to.a in steps of 1, moving the imaginary part linearly
     * between from.b and to.b. From (1, 0) to (3, 0) the terms are f(1), f(2) and f(3).
     */
    NumericValue sumRange(int start, int end, Complex from, Complex to) {
        int unbounded = 0;
        double fst = from.a;
        double lst = to.a;
        if (lst < fst) {
            NumericValue result = new NumericValue(2);
            result.parse("上界小于下界");
            return result;
        }
        if (Double.isInfinite(fst) || Double.isInfinite(lst)) {
            unbounded = 1;
        }
        Complex result = new Complex(0.0);
        Complex x = new Complex(0.0);
        // g is the imaginary rise per unit step of the real part; equal real bounds make the
        // divisor zero here.
        double g = (to.b - from.b) / (lst - fst);
        if (!Complex.isFiniteNumber(g)) {
            NumericValue error = new NumericValue(1);
            error.parse("无法运算求和的路径");
            return error;
        }
        int smallTerms = 0;
        x.a = fst;
        while (x.a <= lst) {
            if (!running) {
                return new NumericValue(3);
            }
            // The same Complex x is updated in place for every term.
            x.b = (x.a - fst) * g + from.b;
            NumericValue numericValue = evalRange(start, end, x);
            if (numericValue.isProblem()) {
                return numericValue;
            }
            if (numericValue.value.isFinite()) {
                //无穷求和时,连续多项接近0则认为已收敛
                if (unbounded != 0)
                    if (numericValue.value.norm() < 1E-16) {
                        ++smallTerms;
                    } else
                        smallTerms = 0;
                if (smallTerms > 1000)
                    return new NumericValue(result);
                result = Complex.add(result, numericValue.value);
                ++x.a;
            } else {
                // A non-finite term ends the sum with the partial total and a message that names
                // x.
                numericValue = new NumericValue(result);
                numericValue.parse("求和时发现错误 x=" + x.toString()
                        + " ，求和可能不是有限的");
                return numericValue;
            }
        }
        return new NumericValue(result);
    }

    /**
     * Set by derivative when it first warns, and reset at the start of each evaluation.
     */
    private boolean warnedInvalid = false;

    /**
     * Set by adaptiveGauss when it first warns at the depth limit, and reset at the start of each
     * evaluation.
     */
    private boolean warnedUnstable = false;

    /**
     * Cleared by stop(). It is polled at each evalRange call and in loops such as factorial, gcd
     * and the root search.
     */
    private volatile boolean running;

    /**
     * Entries for one start index, keyed by the end index. find returns the first entry recorded
     * for that end.
     */
    private static class MemoSlot {

        MemoSlot() {
            this.entries = new ArrayList<>();
        }

        MemoEntry find(int end) {
            int i = 0;
            MemoEntry entry;
            while (i < this.entries.size()) {
                entry = this.entries.get(i);
                if (entry.end == end)
                    return entry;
                i++;
            }
            return null;
        }

        /**
         * Split entries keep a placeholder value. split is −1 for unary signs, '√', brackets and
         * calls.
         */
        void recordSplit(int end, int type, int split) {
            this.entries.add(new MemoEntry(end, type, split, new Complex()));
        }

        void recordValue(int end, int type, Complex value) {
            this.entries.add(new MemoEntry(end, type, -1, value));
        }

        /**
         * Several entries can share an end, because the scan records again whenever a replay falls
         * through to it; find returns the earliest.
         */
        List<MemoEntry> entries;
    }

    /**
     * Type codes: 0 number, 1 binary +, 2 unary +, 3 binary −, 4 unary −, 5 '*' or '×', 6 '/' or
     * '÷', 7 implicit multiplication, 8 '^', 9 '√', 10 constant, 11 call, 13 brackets, 14 '!'.
     * split is the operator's index, or for type 7 the first index of the right part.
     */
    private static class MemoEntry {
        int end;
        int type;
        int split;
        Complex value;

        MemoEntry(int end, int type, int split, Complex value) {
            this.end = end;
            this.type = type;
            this.split = split;
            this.value = value;
        }
    }
}
