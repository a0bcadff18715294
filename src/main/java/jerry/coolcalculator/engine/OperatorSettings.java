/*
 * Keeps the chosen display symbols for multiplication and division as indexes into two fixed
 * arrays, stored as ints in the private "config" preferences. loadSettings sets both the current
 * and the saved copies. The picker dialogs change the current index as soon as an item is tapped,
 * and their confirm button calls saveSettings, which writes only when a current index differs from
 * its saved copy.
 */
package jerry.coolcalculator.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jerry.coolcalculator.R;

public class OperatorSettings {

    public static String[] multiplicationSymbols = new String[]{"×", "*"};
    public static int multiplicationIndex, savedMultiplicationIndex;

    public static String[] divisionSymbols = new String[]{"÷", "/"};
    public static int divisionIndex, savedDivisionIndex;

    public static String getMultiplicationSymbol() {
        return multiplicationSymbols[multiplicationIndex];
    }

    public static String getDivisionSymbol() {
        return divisionSymbols[divisionIndex];
    }

    public static void loadSettings (Context context) {
        SharedPreferences config=context.getSharedPreferences("config",Context.MODE_PRIVATE);
        // Missing keys default to index 0, the first symbol in each array.
        divisionIndex=savedDivisionIndex=config.getInt("DIVISION_INDEX",0);
        multiplicationIndex=savedMultiplicationIndex=config.getInt("MULTIPLICATION_INDEX",0);
    }

    public static void saveSettings(Context context) {
        // A pick made in a dialog that is then dismissed without confirming stays in memory, and
        // the next saveSettings call writes it.
        if (multiplicationIndex != savedMultiplicationIndex || divisionIndex != savedDivisionIndex){
            SharedPreferences.Editor editor = context.getSharedPreferences("config",Context.MODE_PRIVATE).edit();
            editor.putInt("DIVISION_INDEX", divisionIndex);
            editor.putInt("MULTIPLICATION_INDEX", multiplicationIndex);
            // apply writes in the background. The saved copies are updated right away, so a repeat
            // call writes nothing.
            editor.apply();
            savedMultiplicationIndex=multiplicationIndex;
            savedDivisionIndex=divisionIndex;
        }
    }

    public static void showMultiplicationDialog(Context context, TextView textView) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Alert);
        dialog.setTitle("选择要显示的乘法符号");
        dialog.setSingleChoiceItems(multiplicationSymbols, multiplicationIndex,
                (d, w) -> {
                    multiplicationIndex = w;
                    // textView may be null, in which case only the index changes.
                    if (textView != null)
                        textView.setText(multiplicationSymbols[w]);
                });
        dialog.setPositiveButton("确定", (d, w) -> saveSettings(context));
        dialog.show();
    }

    public static void showDivisionDialog(Context context, TextView textView) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Alert);
        dialog.setTitle("选择要显示的除法符号");
        dialog.setSingleChoiceItems(divisionSymbols, divisionIndex,
                (d, w) -> {
                    divisionIndex = w;
                    if (textView != null) {
                        textView.setTextSize(w == 0 ? 44.0f : 32.0f);
                        textView.setText(divisionSymbols[divisionIndex]);
                    }
                });
        dialog.setPositiveButton("确定", (d, w) -> saveSettings(context));
        dialog.show();
    }

}
