package jerry.coolcalculator.engine;

/**
 * Runs one calculation at a time for MainActivity and lets the UI thread stop it.
 */
public class Calculator {

    /**
     * The evaluator of the latest calculation, which stop() halts.
     */
    private static volatile ExpressionEvaluator current;

    /**
     * Returns null only when the evaluation throws.
     */
    public static NumericValue calculate(String expression) {
        try {
            ExpressionEvaluator evaluator = new ExpressionEvaluator(expression);
            current = evaluator;
            return evaluator.evaluateExpression();
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void stop() {
        ExpressionEvaluator evaluator = current;
        if (evaluator != null)
            evaluator.stop();
    }
}
