/*
 * Backs a GridView with two parallel string arrays, one item per index: getView puts labels[i] in
 * the describeId view and names[i] in the nameId view, and getItem returns the name. The public
 * constructor fills both arrays from FunctionDef.getAllFunctions(); the package-private one takes
 * ready arrays, as ConstantAdapter does.
 */
package jerry.coolcalculator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import jerry.coolcalculator.engine.FunctionDef;

/**
 * One grid item per function, in registration order: its label in describeId and the name that a
 * tap inserts in functionId.
 */
public class FunctionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final GridView grid;
    private final int layout, describeId, nameId;
    private final String[] labels, names;

    public FunctionAdapter(Context context, GridView grid, int layout, int describeId, int functionId) {
        // A this() call must come first, so both arrays are only sized here and then filled by the
        // loop below.
        this(context, grid, layout, describeId, functionId, new String[FunctionDef.getAllFunctions().size()],
                new String[FunctionDef.getAllFunctions().size()]);
        ArrayList<FunctionDef> functions = FunctionDef.getAllFunctions();
        for (int i = 0; i < functions.size(); i++) {
            labels[i] = functions.get(i).label;
            names[i] = functions.get(i).name;
        }
    }

    /**
     * labels needs at least as many entries as names, since getCount uses names.length and getView
     * indexes both.
     */
    FunctionAdapter(Context context, GridView grid, int layout, int describeId, int nameId, String[] labels,
                    String[] names) {
        this.inflater = LayoutInflater.from(context);
        this.grid = grid;
        this.layout = layout;
        this.describeId = describeId;
        this.nameId = nameId;
        this.labels = labels;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled item is reused; a new one gets the grid's layout params but is not attached,
        // as the GridView adds it itself.
        View item = convertView != null ? convertView : inflater.inflate(layout, grid, false);
        ((TextView) item.findViewById(describeId)).setText(labels[position]);
        ((TextView) item.findViewById(nameId)).setText(names[position]);
        return item;
    }
}
