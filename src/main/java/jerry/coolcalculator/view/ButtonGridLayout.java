/*
 * Builds a calculator keypad of thirty text keys and lays them out as a five-column grid of equal
 * cells. The constructor fills the key list row by row. It turns each entry into a centered
 * AppCompatTextView with its own text size, colour and ripple background, and adds it as a child
 * in that order, so child index i is grid cell i counted left to right, top to bottom. onMeasure
 * gives every child the same exact cell size, and onLayout places the children at matching
 * offsets.
 */
package jerry.coolcalculator.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

import jerry.coolcalculator.KeySpec;
import jerry.coolcalculator.R;
import jerry.coolcalculator.engine.OperatorSettings;

public class ButtonGridLayout extends ViewGroup {
    /**
     * Key specs in keypad order; each run of five adds forms one grid row, so reordering the adds
     * moves keys on screen.
     */
    ArrayList<KeySpec> buttons = new ArrayList<KeySpec>(30);
    final Drawable rippleMask;
    final int numberColor, operatorColor, errorColor;
    
    public ButtonGridLayout(Context context) {
        this(context, null);
    }
    public ButtonGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        numberColor = context.getResources().getColor(R.color.number);
        operatorColor = context.getResources().getColor(R.color.operator);
        errorColor = context.getResources().getColor(R.color.error);
        
        // One mask drawable is shared by every key's ripple background.
        rippleMask = new ColorDrawable(numberColor);
        rippleMask.mutate();
        
        buttons.add(new KeySpec("(", 34));
        buttons.add(new KeySpec(")", 34));
        buttons.add(new KeySpec(",", 54));
        buttons.add(new KeySpec("x", 42));
        buttons.add(new KeySpec("c", 46, errorColor));
        
        buttons.add(new KeySpec("!", 40, operatorColor));
        buttons.add(new KeySpec("√", 32, operatorColor));
        buttons.add(new KeySpec("^", 42, operatorColor));
        buttons.add(new KeySpec("%", 32, operatorColor));
        buttons.add(new KeySpec(OperatorSettings.getMultiplicationSymbol(), 44, operatorColor));
        
        buttons.add(new KeySpec("°", 40));
        buttons.add(new KeySpec("7", 42));
        buttons.add(new KeySpec("8", 42));
        buttons.add(new KeySpec("9", 42));
        // the slash division symbol gets a smaller text size
        String divisionSymbol = OperatorSettings.getDivisionSymbol(); 
        buttons.add(("/".equals(divisionSymbol)) ?
                new KeySpec(divisionSymbol, 32, operatorColor) :
                new KeySpec(divisionSymbol, 44, operatorColor));
        
        buttons.add(new KeySpec("i", 40));
        buttons.add(new KeySpec("4", 42));
        buttons.add(new KeySpec("5", 42));
        buttons.add(new KeySpec("6", 42));
        buttons.add(new KeySpec("+", 44, operatorColor));
        
        buttons.add(new KeySpec("π", 34));
        buttons.add(new KeySpec("1", 42));
        buttons.add(new KeySpec("2", 42));
        buttons.add(new KeySpec("3", 42));
        buttons.add(new KeySpec("-", 44, operatorColor));
        
        buttons.add(new KeySpec("e", 36));
        buttons.add(new KeySpec("∞", 38));
        buttons.add(new KeySpec("0", 42));
        buttons.add(new KeySpec("·", 56));
        buttons.add(new KeySpec("=", 44, operatorColor));
        
        for (int i = 0; i < buttons.size(); i++) {
            KeySpec button = buttons.get(i);
            AppCompatTextView text = new AppCompatTextView(context);
            text.setGravity(Gravity.CENTER);
            text.setText(button.text);
            // The single-argument setTextSize reads KeySpec text sizes as scaled pixels, not raw
            // pixels.
            text.setTextSize(button.textSize);
            // A colour of 0 means none was given, so such keys use the number colour and a fixed
            // grey ripple.
            if (button.color != 0) {
                text.setTextColor(button.color);
                
                // ANDing with 0x2fffffff keeps the RGB channels and cuts an opaque alpha to 0x2f,
                // so 0xffRRGGBB becomes 0x2fRRGGBB, a faint tint of the key colour.
                text.setBackgroundDrawable(new RippleDrawable(
                        ColorStateList.valueOf(button.color & 0x2fffffff), null, rippleMask));
            } else {
                text.setTextColor(numberColor);
                
                // 31 << 24 is 0x1f000000, a translucent black.
                text.setBackgroundDrawable(new RippleDrawable(
                        ColorStateList.valueOf(31 << 24), null, rippleMask));
            }
            addView(text);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Ceiling of count / 5: 30 keys give 6 rows, and 31 would give 7.
        int rows = count / 5;
        if (rows * 5 < count) rows++;
        
        // Integer division leaves any remainder pixels unused at the right and bottom edges.
        int cellWidth = getWidth() / 5;
        int cellHeight = getHeight() / rows;
        int currX, currY = 0;
        
        int i = 0;
        for (int row = 0; row < rows; row++) {
            currX = 0;
            for (int col = 0; col < 5; col++) {
                getChildAt(i).layout(currX, currY, currX + cellWidth, currY + cellHeight);
                i++;
                // Stops after the last child, so a partly filled final row never asks for a child
                // beyond count.
                if (i == count) return;
                currX += cellWidth;
            }
            currY += cellHeight;
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        
        int rows = count / 5;
        if (rows * count < count) rows++;
        
        // getDefaultSize takes the spec size for both EXACTLY and AT_MOST, so the grid fills the
        // space offered.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Every key is measured to exactly one cell, matching the cells that onLayout assigns.
        int wm = MeasureSpec.makeMeasureSpec(w / 5, MeasureSpec.EXACTLY);
        int hm = MeasureSpec.makeMeasureSpec(h / rows, MeasureSpec.EXACTLY);
        
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(wm, hm);
        }
        setMeasuredDimension(w, h);
    }
    
}
