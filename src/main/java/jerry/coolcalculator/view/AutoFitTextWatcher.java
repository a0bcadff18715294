package jerry.coolcalculator.view;

import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** Autimatically change text size to fit the text within text view. */
public class AutoFitTextWatcher implements TextWatcher {

    private final TextView textView;
    private final float density;
    private final float maxTextSize;
    private final float minTextSize;
    private float currentTextSize;
    private final Paint paint;
    private int gravity = Gravity.BOTTOM;

    /**
     * Create text watcher to auto-calculate text size to fit within text view.
     * @param textView target text view to auto-fit the text
     * @param maxSize max tolerance of text size
     * @param minSize min tolerance of text size
     * @param gravity vertical gravity combined with the horizontal one
     */
    public AutoFitTextWatcher(TextView textView, float maxSize, float minSize, int gravity) {
        this.paint = new Paint();
        this.textView = textView;
        // Both bounds come in dp and are turned into pixels once. For example, 40 at density 2.5
        // gives 100 px.
        density = textView.getResources().getDisplayMetrics().density;
        maxTextSize = maxSize * density;
        minTextSize = minSize * density;
        currentTextSize = textView.getTextSize();
        
        // This separate Paint copy measures trial sizes without touching the view's own paint.
        paint.set(textView.getPaint());
        this.gravity = gravity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The size is read again on every change because this watcher sets it on the view.
        currentTextSize = textView.getTextSize();
        int textLength = s.length();

        // Text of five characters or fewer always gets the maximum size, with no measuring.
        if (textLength > 5) {
            float w = (textView.getWidth() - 18 * density);
            paint.setTextSize(currentTextSize);
            float charWidth = paint.measureText(s.toString(), 0, s.length());

            // both current TextSize and CharWidth are too large, so calculate to fit until larger than min TextSize
            if (currentTextSize > minTextSize && charWidth > w) {
                // Shrinks 1 px at a time until the text fits or the size falls below minTextSize.
                do {
                    currentTextSize -= 1f;
                    paint.setTextSize(currentTextSize);
                    charWidth = paint.measureText(s.toString(), 0, s.length());
                } while (charWidth > w && currentTextSize >= minTextSize);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
            } else if (currentTextSize < maxTextSize && charWidth < w) {
                // Grows 1 px at a time until the text no longer fits or passes the maximum, then
                // steps back to the last size that fitted.
                do {
                    currentTextSize += 1f;
                    paint.setTextSize(currentTextSize);
                    charWidth = paint.measureText(s.toString(), 0, s.length());
                } while (charWidth <= w && currentTextSize <= maxTextSize);
                currentTextSize--;
                paint.setTextSize(currentTextSize);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
            }
            
            // overflow: 
            // as text size becomes too small,
            // let text gravity change from end to start
            if (paint.measureText(s.toString(), 0, s.length()) > w) {
                // When the text still overflows, it is aligned to the start so its beginning stays
                // visible.
                textView.setGravity(gravity | Gravity.START);
            } else {
                textView.setGravity(gravity | Gravity.END);
            }
        } else {
            // just use max TextSize
            if (currentTextSize == maxTextSize) return;
            
            currentTextSize = maxTextSize;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            textView.setGravity(gravity | Gravity.END);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }
    
}
