/*
 * Holds a fixed, process-wide catalogue of the calculator's built-in functions, each with a
 * numeric code, the name typed in expressions, a display label, a help text and its allowed
 * argument counts. The static block fills both collections once, when the class loads. The list
 * keeps registration order and the map serves lookups by name. Entries whose first argument is an
 * expression in x are marked with setMode(1) before they are registered.
 */
package jerry.coolcalculator.engine;

import java.util.ArrayList;
import java.util.HashMap;

public class FunctionDef {

    /**
     * Must stay declared above the static block: static initializers run in textual order, so
     * otherwise register would find these fields still null. Keys are exact and case-sensitive, so
     * "A" and "a" are different names. A second entry with an existing name would replace the
     * first here while both stayed in the list.
     */
    private static HashMap<String, FunctionDef> functionsByName = new HashMap<>();
    /**
     * The 55 entries registered below fit in the initial capacity of 60, so the list never grows
     * during class loading.
     */
    private static ArrayList<FunctionDef> allFunctions = new ArrayList<>(60);

    static {
        // The codes run from 10 to 550 in steps of 10, each used once, but the list is not ordered
        // by code. For example, pow (550) is first and exp (10) is twelfth.
        register(new FunctionDef(550, "pow", "乘方", "返回输入参数的乘方。需要2个参数。如：\n计算2的3次方pow(2,3)=8，5的6次方pow(5,6)", 2));
        register(new FunctionDef(50, "sqrt", "平方根", "返回输入参数的算数平方根。需要1个参数。如：\nsqrt(4)=2", 1));
        register(new FunctionDef(320, "cbrt", "立方根", "返回输入参数的立方根。需要1个参数。如：\ncbrt(8)=2", 1));
        // 开方
        register(new FunctionDef(450, "root", "开方", "返回被开方数a的n次方根，格式root(a,n)。需要2个参数，第1个参数a为被开方数，第2个参数n为开方次数。如：\nroot(8,3)=2", 2));
        // sin 正弦函数
        register(new FunctionDef(90, "sin", "正弦", "返回输入参数的正弦值，需要1个参数", 1));
        // cos 余弦函数
        register(new FunctionDef(100, "cos", "余弦", "返回输入参数的余弦值，需要1个参数", 1));
        // 正切函数
        register(new FunctionDef(110, "tan", "正切", "返回输入参数的正切值，需要1个参数", 1));
        // 取余
        register(new FunctionDef(440, "mod", "取余", "返回输入参数的取余运算结果，需要2个参数，第1个参数为被除数，第2个参数为除数", 2));
        register(new FunctionDef(410, "log", "对数", "返回以a为底N的对数，需要2个参数，第1个参数a为底数，第2个参数N为真数。如：\nlog(2,8)=3", 2));
        register(new FunctionDef(330, "lg", "常用对数", "返回以10为底输入参数的对数，需要1个参数", 1));
        register(new FunctionDef(20, "ln", "自然对数", "返回输入参数以e为底输入参数的对数，需要1个参数", 1));
        register(new FunctionDef(10, "exp", "e底指数", "返回以e为底输入参数次幂的值，需要1个参数", 1));
        // Java evaluates the argument before calling register, so setMode runs on the new object
        // first and the stored entry already carries mode 1. The name is the single character ∫,
        // and lookups must pass exactly that character.
        register(new FunctionDef(260, "∫", "定积分", "返回输入参数的定积分，格式：∫(f(x),bottom,top)，需要3个参数，第1个参数f(x)为携带变量x的函数表达式，第2个参数bottom为积分的下限，第3个参数top为积分的上限。如：\n∫(x^3,0,1)=0.25", 3).setMode(1));
        // 极限
        register(new FunctionDef(230, "lim", "极限", "返回函数f(x)趋于a时的极限，格式：lim(f(x),a)、lim(f(x),a，direction)，需要至少需要2个参数，第1个参数f(x)为携带变量x的函数，第2个参数a为变量x的要趋近的值，第3个参数direction为设置求导方向（可省略），该复数的幅角指定求导方向。如：\n重要极限 lim(sin(x)/x,0)=1", 2, 3).setMode(1));
        // 函数零点
        register(new FunctionDef(250, "fzero", "函数零点", "返回函数f(x)的零点，至少需要1个参数，第1个参数为携带变量x的函数f(x)，如果返回时间太长或者返回失败，你可以尝值为0时x的值然后输入为第2个参数作值为0时的初始值，这样可以增加运算速度和成功率", 1, 2).setMode(1));
        // 函数导数
        register(new FunctionDef(220, "diff", "导函数", "返回函数f(x)在x=n时的导数，格式diff(f(x),n)、diff(f(x),n,direction)至少需要2个参数，第1个参数f(x)为携带变量x的函数，第2个参数n为x的值，第3个参数direction为设置求导方向（可省略），该复数的幅角指定求导方向", 2, 3).setMode(1));
        // 累加求和
        register(new FunctionDef(270, "sum", "累加求和", "返回输入参数累加求和的值，需要3个参数，第1个参数为携带变量x的函数f(x)，第2个参数为x的初值，第3个参数为x的终值，步长为1，，类似于定积分的离散形式如：\nsum(3x,0,1)=3；sum(3x,0,2)=9", 3).setMode(1));
        // n!
        register(new FunctionDef(360, "fact", "阶乘", "返回输入参数a的阶乘，相当于a!，支持大数运算，需要1个参数a", 1));
        // A
        register(new FunctionDef(280, "A", "排列", "返回n个元素中取m个元素的排列数量，第1个参数为n，第2个参数为m，A(n,m)=n!/(n-m)!。如：\nA(4,2)=12", 2));
        // C
        register(new FunctionDef(290, "C", "组合", "返回n个元素中取m个元素的组合数量，第1个参数为n，第2个参数为m，C(n,m)=A(n,m)/m!=n!/m!(n-m)!。如：\nC(4,2)=6", 2));
        // arcsin
        register(new FunctionDef(120, "arcsin", "反正弦", "返回输入参数的反正弦，需要1个参数，单位为弧度", 1));
        // arccos
        register(new FunctionDef(130, "arccos", "反余弦", "返回输入参数的反余弦，需要1个参数，单位为弧度", 1));
        // arctan
        register(new FunctionDef(140, "arctan", "反正切", "返回输入参数的反正切，需要1个参数，单位为弧度", 1));
        // gamma
        register(new FunctionDef(150, "gamma", "伽玛函数", "返回输入参数的欧拉第二积分，需要1个参数", 1));
        // 最小公倍
        register(new FunctionDef(400, "lcm", "最小公倍", "返回输入的两个参数的最小公倍数，需要2个参数", 2));
        // 最大公约
        register(new FunctionDef(390, "gcd", "最大公约", "返回输入的两个参数的最大公约数，需要2个参数", 2));
        // 质数
        register(new FunctionDef(370, "prime", "质数", "返回从自然数2开始的第n个质数，需要1个参数n，n为正整数（n=1，2，3...）如：\nprime(1)=2；prime(2)=3；prime(3)=5", 1));
        // isPrime
        register(new FunctionDef(380, "isPrime", "判断质数", "返回输入参数是否为质数，需要1个参数", 1));
        // 转角度
        register(new FunctionDef(520, "angle", "转角度", "返回输入参数的角度值，需要1个参数", 1));
        // 转弧度
        register(new FunctionDef(530, "radian", "转弧度", "返回输入参数的弧度值，需要1个参数", 1));
        // 分数化简
        register(new FunctionDef(540, "reduc", "分数化简", "返回输入参数的的最简分数形式，需要2个参数，第1个参数是分子，第2个参数是分母", 2));
        // 符号
        register(new FunctionDef(420, "sign", "符号", "返回输入参数的正负性，若参数为正数返回1，若参数为零返回0，若参数为负数返回-1，需要1个参数", 1));
        // max
        register(new FunctionDef(340, "max", "最大", "返回两个输入参数中最大的参数，需要2个参数", 2));
        // min
        register(new FunctionDef(350, "min", "最小", "返回两个输入参数中最小的参数，需要2个参数", 2));
        // eval
        register(new FunctionDef(240, "eval", "求值", "返回表达式的值，需要2个参数，第1个参数为携带变量x的函数f(x)，第2个参数为x的值，如：\neval(3x+1,2)=7 表示 f(x)=3x+1,f(2)=7", 2).setMode(1));

        // norm
        register(new FunctionDef(70, "norm", "范数", "返回输入参数的模长，需要1个参数", 1));
        // sinh
        register(new FunctionDef(460, "sinh", "双曲正弦", "返回输入参数的双曲正弦，需要1个参数", 1));
        // cosh
        register(new FunctionDef(470, "cosh", "双曲余弦", "返回输入参数的双曲余弦，需要1个参数", 1));
        // tanh
        register(new FunctionDef(480, "tanh", "双曲正切", "返回输入参数的双曲正切，需要1个参数", 1));
        // ceil
        register(new FunctionDef(170, "ceil", "向上取整", "返回输入参数向上取整的值，需要1个参数", 1));
        // asinh
        register(new FunctionDef(490, "arcsinh", "反双曲正弦", "返回输入参数的反双曲正弦，需要1个参数", 1));
        // acosh
        register(new FunctionDef(500, "arccosh", "反双曲余弦", "返回输入参数的反双曲余弦，需要1个参数", 1));
        // atanh
        register(new FunctionDef(510, "arctanh", "反双曲正切", "返回输入参数的反双曲正切，需要1个参数", 1));

        // floor
        register(new FunctionDef(160, "floor", "向下取整", "返回输入参数向下取整的值，需要1个参数", 1));
        // abs
        register(new FunctionDef(60, "abs", "绝对值", "返回输入参数的绝对值，需要1个参数，不支持复数。如：\nabs(-123)=123", 1));
        // round
        register(new FunctionDef(210, "round", "四舍五入", "返回输入参数四舍五入的值，至少需要1个参数，也可以输入2个参数，第1个参数为需要四舍五入的值，第2个是需要保留的小数位。如：\nround(2.4)=2；round(2.5)=3；round(2.335,2)=2.34", 1, 2));

        // random
        register(new FunctionDef(200, "rand", "随机复数", "返回一个随机复数，需要一个倍数参数，也可省略，默认倍数参数为1。如：\nrand(100)=98.2345;rand()=0.448465+0.434873653i", 0, 1));
        register(new FunctionDef(430, "randInt", "随机整数", "需要2个参数指定随机整数的范围,返回一个指定范围的随机整数，参数用逗号隔开。如：\nrandInt(2,6)=3", 2));

        // 实部
        register(new FunctionDef(30, "re", "实部", "返回输入参数的实部，需要1个参数", 1));
        // 虚部
        register(new FunctionDef(40, "im", "虚部", "返回输入参数的虚部，需要1个参数", 1));
        // 共轭复数
        register(new FunctionDef(190, "conj", "共轭复数", "返回输入参数的共轭，需要1个参数", 1));
        // 辐角
        register(new FunctionDef(80, "arg", "辐角", "返回输入参数的辐角，需要1个参数。辐角是复数所对应的向量与实轴正方向的夹角。计算结果默认单位为弧度，如需转为角度可使用angle()函数，如：\nangle(arg(1+i))=45", 1));
        // 寄存
        register(new FunctionDef(180, "setReg", "寄存", "返回输入参数自身，用于暂时的存储一个值，需要的时候使用常数面板reg即可返回寄存的值，需要1个参数。如：\nsetReg(125)=125，之后常数面板里面的reg=125，reg+5=130", 1));

        // setPrecision
        register(new FunctionDef(300, "setPrec", "输出精度", "设置输出精度，至多需要1个参数（如果省略参数，则会将输出精度设置为默认值）", 0, 1));
        // setBase
        register(new FunctionDef(310, "setBase", "输出进制", "设置输出进制，至多需要1个参数（如果省略参数，则会将输出进制设置为默认值）", 0, 1));
    }

    /**
     * Returns the live list, not a copy, so a caller that adds, removes or reorders items changes
     * what every later caller sees.
     */
    public static ArrayList<FunctionDef> getAllFunctions() {
        return allFunctions;
    }

    /**
     * Returns null for any unregistered name, including a differently cased one such as "Pow", so
     * callers must check the result before using it.
     */
    public static FunctionDef findByName(String name) {
        return functionsByName.get(name);
    }

    /**
     * Adds the entry to the list, in order, and to the map under its name. It is private, so the
     * static block is its only caller.
     */
    private static void register(FunctionDef fn) {
        allFunctions.add(fn);
        functionsByName.put(fn.name, fn);
    }

    /**
     * Returns this so the call can be chained inside register(...). Six entries set mode 1 (∫,
     * lim, fzero, diff, sum, eval), and each of them takes an expression in x as its first
     * argument. All other entries keep the default of 0.
     */
    public FunctionDef setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public int mode = 0;
    public int code;
    // 变量名，用于解析
    public String name;
    // 描述名，用于显示
    public String label;
    public String description;
    /**
     * Single-value entries such as pow's {2} match descriptions that ask for exactly that many
     * arguments. Two-value entries such as round's {1, 2} or rand's {0, 1} match descriptions that
     * allow an optional last argument.
     */
    public int[] argCounts;

    /**
     * Package-private, so only classes in this package can create entries. The varargs array is
     * stored as given, so a caller that passes its own int[] shares it with this entry.
     */
    FunctionDef(int code, String name, String label, String description, int... argCounts) {
        this.code = code;
        this.name = name;
        this.label = label;
        this.argCounts = argCounts;
        this.description = description;
    }
}
