/*
 * Builds the keypad from a ButtonGridLayout and gives every child one shared click handler that
 * sends the key's current text to the hosting MainActivity's handleKey. Long-press actions are
 * attached by fixed child index: help dialogs for x, degrees, i and infinity, a clear action, and
 * the multiplication and division symbol pickers from OperatorSettings.
 */
package jerry.coolcalculator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jerry.coolcalculator.MainActivity;
import jerry.coolcalculator.R;
import jerry.coolcalculator.engine.OperatorSettings;
import jerry.coolcalculator.view.ButtonGridLayout;

public class KeypadFragment extends Fragment {
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        ViewGroup keypadLayout = new ButtonGridLayout(activity);

        View.OnClickListener onClick = v -> {
            // Every child must be a TextView. The text is read at click time, so after a symbol
            // picker changes a key's label, that key sends the new symbol.
            String key = ((TextView) v).getText().toString();
            activity.handleKey(key);
        };
        for (int i = keypadLayout.getChildCount() - 1; i >= 0; --i) {
            keypadLayout.getChildAt(i).setOnClickListener(onClick);
        }

        // These indexes must match the child order of ButtonGridLayout. If the layout changes,
        // help and pickers land on other keys, or getChildAt returns null and the call throws.
        keypadLayout.getChildAt(3).setOnLongClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.Alert);
            dialog.setTitle("未知数x");
            dialog.setMessage("　　x表示未知数，用于一些函数如∫(3x,0,1)、lim(sin(x)/x,0)等");
            dialog.setPositiveButton("确定", null);
            dialog.show();
            return true;
        });

        keypadLayout.getChildAt(4).setOnLongClickListener(v -> {
            activity.onLongClickClear(v);
            return true;
        });
        keypadLayout.getChildAt(9).setOnLongClickListener(v -> {
            // The pressed key itself is passed as the TextView, so the picker relabels it at once.
            OperatorSettings.showMultiplicationDialog(getContext(), (TextView) v);
            return true;
        });
        keypadLayout.getChildAt(14).setOnLongClickListener(v -> {
            // The division picker also resizes this key's text.
            OperatorSettings.showDivisionDialog(getContext(), (TextView) v);
            return true;
        });
        keypadLayout.getChildAt(10).setOnLongClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.Alert);
            dialog.setTitle("角度°");
            dialog.setMessage("　　°是角度符号，如30°、90°、180°等，π=180°，2π=360°");
            dialog.setPositiveButton("确定", null);
            dialog.show();
            return true;
        });

        keypadLayout.getChildAt(15).setOnLongClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.Alert);
            dialog.setTitle("虚数i");
            dialog.setMessage("　　i表示虚数，i=√-1，i*i=-1，用于输入复数虚部，如2i、1+i、2+4i等");
            dialog.setPositiveButton("确定", null);
            dialog.show();
            return true;
        });

        keypadLayout.getChildAt(26).setOnLongClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.Alert);
            dialog.setTitle("无穷∞");
            dialog.setMessage("　　∞表示（正）无穷，-∞表示负无穷，如");
            dialog.setPositiveButton("确定", null);
            dialog.show();
            return true;
        });

        return keypadLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
