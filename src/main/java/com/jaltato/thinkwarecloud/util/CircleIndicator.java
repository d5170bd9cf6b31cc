package com.jaltato.thinkwarecloud.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.jaltato.thinkwarecloud.R;

import java.util.ArrayList;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot highlighted. A page's dot
 * can be taken out of the row (removeIndicator) while the other dots keep their page numbers.
 */
public class CircleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private final ArrayList<View> dots = new ArrayList<>();
    private ViewPager viewPager;

    public CircleIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Makes a dot for each page of the pager's adapter.
     *
     * @param dotSize the diameter of a dot, in pixels
     * @param dotSpace the distance between the centres of two dots, in pixels
     */
    public void setViewPager(ViewPager pager, int dotSize, int dotSpace) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        removeAllViews();
        dots.clear();
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        int margin = Math.max(0, dotSpace - dotSize) / 2;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
            dots.add(dot);
        }
        pager.addOnPageChangeListener(this);
        onPageSelected(pager.getCurrentItem());
    }

    /** Takes the page's dot out of the row. */
    public void removeIndicator(int page) {
        if (page >= 0 && page < dots.size()) {
            dots.get(page).setVisibility(GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setBackgroundResource(i == position ? R.drawable.indicator_on : R.drawable.indicator_off);
            dots.get(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
