/*
 * Stand-in for com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager, a library no
 * registry serves. A small replacement written from the app's calls (BookingFragment,
 * MembershipFragment, MembershipPointsFragment: setAdapter, setMinPageScaleOffset,
 * setMaxPageScale, plus plain View calls); it is not the original library.
 *
 * A support ViewPager whose pages cycle: with three or more pages the given adapter is wrapped
 * in one that repeats it many times and the pager starts in the middle, so swiping past the last
 * page shows the first. Each real page is handed to the app's adapter with its real position.
 * Pages away from the centre are scaled down between MIN_PAGE_SCALE and maxPageScale and pulled
 * toward the centre by minPageScaleOffset pixels.
 */
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HorizontalInfiniteCycleViewPager extends ViewPager {

    private static final int REPEATS = 1000;
    private static final float MIN_PAGE_SCALE = 0.55f;

    private float maxPageScale = 1f;
    private float minPageScaleOffset;
    private CycleAdapter cycleAdapter;

    public HorizontalInfiniteCycleViewPager(Context context) {
        this(context, null);
    }

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        minPageScaleOffset = 30 * context.getResources().getDisplayMetrics().density;
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(1f, Math.abs(position));
                float scale = maxPageScale - distance * (maxPageScale - Math.min(MIN_PAGE_SCALE, maxPageScale));
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setTranslationX(-Math.signum(position) * distance * minPageScaleOffset);
            }
        });
    }

    /** Shows the adapter's pages in a cycle; setting it again keeps the page that was shown. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        int keep = getRealItem();
        if (cycleAdapter != null)
            cycleAdapter.release();
        cycleAdapter = adapter == null ? null : new CycleAdapter(adapter);
        super.setAdapter(cycleAdapter);
        if (cycleAdapter != null)
            setCurrentItem(cycleAdapter.startPosition() + (keep < adapter.getCount() ? keep : 0), false);
    }

    /** The position of the shown page in the app's adapter. */
    public int getRealItem() {
        return cycleAdapter == null ? 0 : cycleAdapter.realPosition(getCurrentItem());
    }

    /** Scale of the centred page (side pages shrink from it toward MIN_PAGE_SCALE). */
    public void setMaxPageScale(float maxPageScale) {
        this.maxPageScale = maxPageScale;
        requestLayout();
    }

    /** How far, in pixels, side pages are pulled toward the centre. */
    public void setMinPageScaleOffset(float minPageScaleOffset) {
        this.minPageScaleOffset = minPageScaleOffset;
        requestLayout();
    }

    /**
     * Repeats the app's adapter REPEATS times when it has three or more pages. When the app's
     * adapter changes, the pager stays on the same real page.
     */
    private class CycleAdapter extends PagerAdapter {

        private final PagerAdapter real;
        private int count;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                int keep = getRealItem();
                count = real.getCount();
                notifyDataSetChanged();
                setCurrentItem(startPosition() + (keep < count ? keep : 0), false);
            }
        };

        CycleAdapter(PagerAdapter real) {
            this.real = real;
            count = real.getCount();
            real.registerDataSetObserver(observer);
        }

        void release() {
            real.unregisterDataSetObserver(observer);
        }

        private boolean cycles() {
            return count >= 3;
        }

        int startPosition() {
            return cycles() ? count * (REPEATS / 2) : 0;
        }

        int realPosition(int position) {
            return count == 0 ? 0 : position % count;
        }

        @Override
        public int getCount() {
            return cycles() ? count * REPEATS : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return real.instantiateItem(container, realPosition(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            real.destroyItem(container, realPosition(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return real.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return real.getItemPosition(object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            real.setPrimaryItem(container, realPosition(position), object);
        }

        @Override
        public float getPageWidth(int position) {
            return real.getPageWidth(realPosition(position));
        }
    }
}
