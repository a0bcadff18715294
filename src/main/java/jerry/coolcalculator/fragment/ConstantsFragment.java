/*
 * Shows the constants in a four-column grid filled by ConstantAdapter. Tapping a cell inserts the
 * text of its con view into the hosting MainActivity, and long-pressing either of the first two
 * cells opens a help dialog.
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
import jerry.coolcalculator.adapter.ConstantAdapter;

public class ConstantsFragment extends Fragment {
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
        GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        grid.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        grid.setAdapter(new ConstantAdapter(activity, grid,
                R.layout.grid_con_item,
                R.id.describe_con, R.id.con));


        grid.setOnItemClickListener((p, v, pos, id) ->
            activity.insertText(((TextView) v.findViewById(R.id.con))
                    .getText().toString())
        );

        grid.setOnItemLongClickListener((p, v, pos, id) -> {
            AlertDialog.Builder dialog;
            // Help is tied to positions 0 and 1, not to the cell text, so it follows whatever the
            // adapter places first; these two carry the ans and reg help texts.
            if (pos == 0) {
                dialog = new AlertDialog.Builder(activity, R.style.Alert);
                dialog.setTitle("ans");
                dialog.setMessage("　　ans表示上次计算结果，每次计算成功后的结果都会被存入ans，可通过ans获取到上次计算的结果");
            } else if (pos == 1) {
                dialog = new AlertDialog.Builder(activity, R.style.Alert);
                dialog.setTitle("reg");
                dialog.setMessage("　　reg表示用户设置保存的值，可通过setReg(n)函数把reg的值设置为n，这时reg=n。如：setReg(125)=125，之后常数面板里面的reg=125，计算reg+5=125+5=130");
            } else
                return false;
            // A null listener just closes the dialog.
            dialog.setPositiveButton("确定", null);
            dialog.show();
            return true;
        });
        return grid;
    }

}
