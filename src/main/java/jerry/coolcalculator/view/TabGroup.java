/*
 * Lays out a row of equal-width tab labels and keeps their colouring in step with a ViewPager2.
 * setViewPager must be called before addTab, because a tab only gets its click handler, which
 * moves the pager to that tab's index, when a pager is already set. As the pager scrolls, the
 * callback gives each affected TabItemView a selected flag and a progress fraction, which that
 * view uses to split its text into bright and dim parts.
 */
package jerry.coolcalculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

public class TabGroup extends ViewGroup {
    private ViewPager2 pager;

    public TabGroup(Context context) {
        this(context, null);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Unregistering from the previous pager keeps one callback from driving two pagers.
     */
    public void setViewPager(ViewPager2 pager) {
        if (this.pager != null)
            this.pager.unregisterOnPageChangeCallback(pageListener);
        this.pager = pager;
        pager.registerOnPageChangeCallback(pageListener);
    }

    public void addTab(String text) {
        TabItemView tab = new TabItemView(getContext());
        tab.setTextTag(text);

        // The child count before adding equals the new tab's position, and that position is used
        // as its page index.
        final int index = getChildCount();
        addView(tab);

        if (pager != null) tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(index, true);
            }
        });
    }


    private ViewPager2.OnPageChangeCallback pageListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int section, float progress, int positionOffsetPixels) {
            TabItemView curr;
            // An offset of 0 means the page at section is fully shown, so that tab is drawn fully
            // bright while the other tabs keep their last state.
            if (progress == 0f) {
                curr = (TabItemView) getChildAt(section);
                progress = 1f;
            } else {
                // reset the tab that takes no part in this scroll
                if (section == 0) {
                    ((TabItemView) getChildAt(2)).setSelectedProgress(true, 0f);
                } else if (section == 1) {
                    ((TabItemView) getChildAt(0)).setSelectedProgress(true, 0f);
                }
                ((TabItemView) getChildAt(section)).setSelectedProgress(false, progress);
                // Between section and section + 1 at progress 0.3, the outgoing tab has its left
                // 30% dim and the rest bright, and the incoming tab has its left 30% bright. The
                // resets above use fixed child indexes 0 and 2, so this needs at least three tabs.
                curr = (TabItemView) getChildAt(section + 1);
            }
            curr.setSelectedProgress(true, progress);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageSelected(int position) {
        }
    };


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tabs = getChildCount();
        float totalWidth = getMeasuredWidth() - getPaddingStart() - getPaddingEnd();
        int totalHeight = getMeasuredHeight();
        float tabWidth = totalWidth / tabs;
        float offset = getPaddingStart();

        for (int i = 0; i < tabs; i++) {
            View child = getChildAt(i);
            // Each right edge is truncated from a running float sum, so rounding never leaves a
            // gap: 100 px over 3 tabs gives edges 0, 33, 66, 100.
            child.layout((int)offset, 0, (int)(offset += tabWidth), totalHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int totalWidth = width - getPaddingStart() - getPaddingEnd();
        // The height comes from the spec size whatever the spec mode.
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int tabs = getChildCount();
        // Children are measured at the truncated width, which can be one pixel narrower than the
        // span onLayout gives them, as with the last tab at 34 px above.
        float tabWidth = (float) totalWidth / tabs;
        for (int i = 0; i < tabs; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec((int)(tabWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, totalHeight);
    }

}
