package jerry.coolcalculator.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constants that the evaluator knows, by symbol, and the list that the constants page shows:
 * ans and reg first, as its long-press help expects.
 */
public class Constants {

    public static final String[] SYMBOLS = {"ans", "reg", "π", "e", "i", "∞", "°", "%", "ћ", "γ", "φ", "Φ"};

    public static final String[] LABELS = {"上次结果", "寄存值", "圆周率", "自然常数", "虚数单位", "无穷",
            "角度", "百分号", "约化普朗克", "欧拉常数", "黄金比", "黄金分割"};

    /**
     * Written by the UI thread and read by the calculation thread.
     */
    private static final Map<String, Complex> VALUES = new ConcurrentHashMap<>();

    static {
        VALUES.put("ans", new Complex(0.0));
        VALUES.put("reg", new Complex(0.0));
        VALUES.put("π", new Complex(Math.PI));
        VALUES.put("e", new Complex(Math.E));
        VALUES.put("i", new Complex(0.0, 1.0));
        VALUES.put("∞", new Complex(Double.POSITIVE_INFINITY));
        VALUES.put("°", new Complex(Math.PI / 180));
        VALUES.put("%", new Complex(0.01));
        VALUES.put("ћ", new Complex(1.054571817E-34));
        VALUES.put("γ", new Complex(0.5772156649015329));
        VALUES.put("φ", new Complex((Math.sqrt(5) + 1) / 2));
        VALUES.put("Φ", new Complex((Math.sqrt(5) - 1) / 2));
    }

    /**
     * The value of a constant's symbol, or null for any other text. It is a copy, since some
     * callers change their arguments in place.
     */
    public static Complex lookup(String symbol) {
        Complex value = VALUES.get(symbol);
        return value == null ? null : new Complex(value.a, value.b);
    }

    /**
     * Keeps the shown text of the last good result as ans, evaluated again, so "101⑵" in base 2
     * and "3/2" from reduc() are numbers once more.
     */
    public static void setLastResult(String text) {
        VALUES.put("ans", new ExpressionEvaluator(text).evaluateExpression().value);
    }

    /**
     * Sets reg, for setReg().
     */
    public static void store(Complex value) {
        VALUES.put("reg", value);
    }
}
