// Stand-in for ViewPagerIndicator's UnderlinePageIndicator, a library no registry here serves:
// follows a ViewPager and draws an underline under the current page's share of its width.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the underline at full opacity even with fades on, while the library's indicator then fades
 * it out after a delay.
 */
public class UnderlinePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;
    private float offset;
    private boolean fades;

    public UnderlinePageIndicator(Context context) { this(context, null); }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
    }

    public void setFades(boolean fades) {
        this.fades = fades;
        invalidate();
    }

    public boolean getFades() { return fades; }

    /**
     * Takes a pager without an adapter and then draws nothing, while the library throws
     * IllegalStateException.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPage = position;
                offset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                offset = 0;
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        invalidate();
    }

    public int getCurrentPage() { return currentPage; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) return;
        float ancho = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + ancho * (currentPage + offset);
        canvas.drawRect(left, getPaddingTop(), left + ancho, getHeight() - getPaddingBottom(), paint);
    }
}
