/*
 * Gives ViewPager2 three pages, creating a new fragment for each position: keypad at 0, functions
 * at 1 and constants at any other position.
 */
package jerry.coolcalculator.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import jerry.coolcalculator.MainActivity;
import jerry.coolcalculator.fragment.ConstantsFragment;
import jerry.coolcalculator.fragment.FunctionsFragment;
import jerry.coolcalculator.fragment.KeypadFragment;

/**
 * The three pages, in the order of the tabs 计算, 函数 and 常数.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(MainActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new KeypadFragment();
            case 1:
                return new FunctionsFragment();
            default:
                return new ConstantsFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the positions createFragment handles; the tests expect three pages beside
        // three tabs.
        return 3;
    }
}
