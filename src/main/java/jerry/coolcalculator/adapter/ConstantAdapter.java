package jerry.coolcalculator.adapter;

import android.content.Context;
import android.widget.GridView;

import jerry.coolcalculator.engine.Constants;

/**
 * One grid item per constant, ans at position 0 and reg at 1: its label in describeId and the
 * symbol that a tap inserts in conId.
 */
public class ConstantAdapter extends FunctionAdapter {

    public ConstantAdapter(Context context, GridView grid, int layout, int describeId, int conId) {
        super(context, grid, layout, describeId, conId, Constants.LABELS, Constants.SYMBOLS);
    }
}
