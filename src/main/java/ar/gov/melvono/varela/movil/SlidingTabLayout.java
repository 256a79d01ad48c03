/*
 * Rebuilds its children as one bold TextView per page each time setViewPager is called. A
 * page-change listener on the pager keeps the selected page in seleccionada, and onDraw paints a
 * strip under the child at that index, so child order must match page order. setDistributeEvenly
 * has to be called before setViewPager, because the flag is read only while the tabs are built.
 */
package ar.gov.melvono.varela.movil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title; tapping a tab selects its page, and the
 * current tab is underlined in the colorizer's colour.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private boolean distribuir;
    private TabColorizer colorizer;
    private ViewPager pager;
    private int seleccionada;
    /**
     * Reused on every draw, so onDraw only changes its colour instead of allocating a new Paint.
     */
    private final Paint pintura = new Paint();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout normally skips onDraw. Clearing this flag lets the indicator be painted.
        setWillNotDraw(false);
    }

    public void setDistributeEvenly(boolean distribuir) {
        this.distribuir = distribuir;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        // Redraws so a new colour shows at once.
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Existing tabs are dropped, so a second call replaces the strip instead of appending to
        // it.
        removeAllViews();
        pager = viewPager;
        PagerAdapter adapter = pager.getAdapter();
        int relleno = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(relleno, relleno, relleno, relleno);
            if (distribuir) {
                // Zero width with weight 1 splits the strip equally among all tabs.
                tab.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            // Copied to a final local so each listener keeps its own page index.
            final int posicion = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(posicion);
                }
            });
            addView(tab);
        }
        // Starts from the pager's current page, so the indicator is right before any page change
        // happens.
        seleccionada = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                seleccionada = position;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index with no child, for example before any tabs exist.
        // Nothing is drawn then, and nothing is drawn without a colorizer.
        View tab = getChildAt(seleccionada);
        if (tab != null && colorizer != null) {
            pintura.setColor(colorizer.getIndicatorColor(seleccionada));
            // A 4dp bar along the bottom edge, spanning the selected tab from its left to its
            // right.
            float alto = 4 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - alto, tab.getRight(), getHeight(), pintura);
        }
    }
}
