/*
 * Shows the functions in a four-column grid filled by FunctionAdapter. Tapping a cell passes the
 * text of its function view to the hosting MainActivity's insertFunction, and long-pressing a cell
 * shows that function's help.
 */
package jerry.coolcalculator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jerry.coolcalculator.MainActivity;
import jerry.coolcalculator.R;
import jerry.coolcalculator.adapter.FunctionAdapter;
import jerry.coolcalculator.engine.FunctionDef;

public class FunctionsFragment extends Fragment {
    private MainActivity activity;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // As in ConstantsFragment, the host must be a MainActivity or this cast throws.
        activity = (MainActivity) getActivity();
        GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        grid.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Each grid_fun_item cell carries describe and function views, and both handlers below
        // read the function view by that same id.
        grid.setAdapter(new FunctionAdapter(grid.getContext(),
                grid, R.layout.grid_fun_item,
                R.id.describe, R.id.function));

        grid.setOnItemClickListener((p, v, pos, id) ->
            activity.insertFunction(((TextView) v.findViewById(R.id.function))
                    .getText().toString()));


        grid.setOnItemLongClickListener((p, v, pos, id) -> {
            String func = ((TextView) v.findViewById(R.id.function)).getText().toString();
            AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext(), R.style.Alert);
            dialog.setTitle(func + "()");

            // Help is looked up by the displayed name. When findByName returns null a fallback
            // message is shown instead, and the press is always consumed.
            FunctionDef finder = FunctionDef.findByName(func);
            dialog.setMessage(finder != null ? "　　" + finder.description : "未找到函数帮助信息");

            dialog.setPositiveButton("确定", null);
            dialog.show();
            return true;
        });

        return grid;
    }
}
