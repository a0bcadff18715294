package jerry.coolcalculator;

/**
 * One key of ButtonGridLayout: its label, its text size in sp and its colour, 0 when none is given.
 */
public class KeySpec {

    public final String text;
    public final float textSize;
    public final int color;

    public KeySpec(String text, float textSize) {
        this(text, textSize, 0);
    }

    public KeySpec(String text, float textSize, int color) {
        this.text = text;
        this.textSize = textSize;
        this.color = color;
    }
}
