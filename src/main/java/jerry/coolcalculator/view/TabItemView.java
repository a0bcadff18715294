/*
 * Draws one centered line of text, painting its left part up to a progress fraction of its width
 * in one colour and the rest in the other. It does this by drawing the same text twice under two
 * clip rectangles. The selected flag chooses which side is bright: selected puts white on the
 * left, and unselected puts it on the right. onDraw reads the text width and baseline offset
 * cached by setTextTag and setTextSize instead of measuring on each frame.
 */
package jerry.coolcalculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class TabItemView extends View {
    private float progress = 0f;
    private boolean selected = true;
    private float textSize = 0f;
    private String text;
    private Paint paint;
    private float textWidth;
    private Paint.FontMetrics fontMetrics;
    private float baselineOffset;
    /**
     * Half-transparent black for the unlit part of the text; brightColor is opaque white.
     */
    private static int dimColor = 0x7f000000;
    private static int brightColor = 0xffffffff;
    
    public TabItemView(Context context) {
        super(context);
        
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dimColor);
        this.setTextSize(20);
    }
    
    /**
     * The early return compares the raw argument with the stored clamped value, so repeated
     * out-of-range values still clamp and redraw.
     */
    public void setSelectedProgress(boolean selected, float progress) {
        if (this.selected == selected && this.progress == progress) return;
        
        this.selected = selected;
        if (progress < 0f) this.progress = 0f;
        else if (progress > 1f) this.progress = 1f;
        else this.progress = progress;

        invalidate();
    }
    

    
    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null || text.isEmpty()) return;
        
        final int h = getHeight();
        // Centers the text horizontally, and baselineOffset places the baseline relative to the
        // vertical centre.
        float left = (getWidth() - textWidth) / 2f;
        
        // At exactly 0 or 1 the whole text takes the colour of the side that fills it.
        if (progress == 0f) {
            paint.setColor(selected ? dimColor : brightColor);
            canvas.drawText(text, left, h / 2f + baselineOffset, paint);
        } else if (progress == 1f) {
            paint.setColor(selected ? brightColor : dimColor);
            canvas.drawText(text, left, h / 2f + baselineOffset, paint);
        } else {
            final float right = left + textWidth;
            // With textWidth 100 and progress 0.25, the split falls 25 px into the text.
            final float splitX = left + textWidth * progress;
            
            // draw left part (bright when selected)
            paint.setColor(selected ? brightColor : dimColor);
            canvas.save();
            canvas.clipRect(left, 0, splitX, h);
            canvas.drawText(text, left, h / 2f + baselineOffset, paint);
            canvas.restore();
            
            // draw right part (dim when selected)
            paint.setColor(selected ? dimColor : brightColor);
            canvas.save();
            canvas.clipRect(splitX, 0, right, h);
            canvas.drawText(text, left, h / 2f + baselineOffset, paint);
            canvas.restore();
        }
    }
    
    public void setTextSize(float textSize) {
        // Converts the sp value to pixels with the scaled density, so 20 becomes 40 px at a scale
        // of 2.
        textSize *= getContext().getResources().getDisplayMetrics().scaledDensity;
        if (this.textSize == textSize) return;
        this.textSize = textSize;
        
        paint.setTextSize(this.textSize);
        if (text != null) textWidth = paint.measureText(text, 0, text.length());
        
        if (fontMetrics == null) {
            fontMetrics = new Paint.FontMetrics();
        }
        paint.getFontMetrics(fontMetrics);
        
        // top is negative and bottom positive relative to the baseline. With top -40 and bottom 10
        // the offset is 15, which centers the glyph box on h / 2.
        baselineOffset = -((fontMetrics.bottom + fontMetrics.top) / 2f);
        invalidate();
    }
    
    public void setTextTag(String text) {
        if (text == null) return;
        if (text.equals(this.text)) return;

        this.text = text;
        // The width is measured at the paint's text size; setTextSize measures it again.
        textWidth = paint.measureText(text, 0, text.length());

        invalidate();
    }
    
    
}
