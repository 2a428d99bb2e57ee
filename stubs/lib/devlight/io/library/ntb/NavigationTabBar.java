// Stand-in for devlight's NavigationTabBar (devlight.io.library.ntb): a row of tabs (icon, title,
// badge) that selects the pages of a ViewPager and follows its page changes.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.velvaLin.smartphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's bar, a View that draws and animates its tabs itself, this stub lays out one
 * inflated ntb_tab child per model and marks the selected tab only by full alpha and its model
 * colour, with no animation.
 */
public class NavigationTabBar extends LinearLayout {
    private List<Model> mModels = new ArrayList<>();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mIsBadged = true;
    private int mIndex = -1;

    /** Follows the pager: marks the selected tab and passes every event on to the listener. */
    private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (mListener != null) mListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) mListener.onPageScrollStateChanged(state);
        }
    };

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(List<Model> models) {
        mModels = models;
        removeAllViews();
        for (int i = 0; i < models.size(); i++) {
            final int index = i;
            Model model = models.get(i);
            model.mBar = this;
            model.mTab = LayoutInflater.from(getContext()).inflate(R.layout.ntb_tab, this, false);
            model.mTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPager != null) mViewPager.setCurrentItem(index);
                    else select(index);
                }
            });
            addView(model.mTab);
        }
        update();
    }

    public List<Model> getModels() { return mModels; }

    public void setIsBadged(boolean isBadged) {
        mIsBadged = isBadged;
        update();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPagerListener);
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mPagerListener);
        viewPager.setCurrentItem(index, false);
        select(index);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private void select(int index) {
        mIndex = index;
        update();
    }

    void update() {
        for (int i = 0; i < mModels.size(); i++) mModels.get(i).bind(i == mIndex, mIsBadged);
    }

    public static class Model {
        private final Drawable mIcon;
        private final int mColor;
        private final Drawable mSelectedIcon;
        private final String mTitle;
        private final String mBadgeTitle;
        private boolean mBadgeShowing;
        NavigationTabBar mBar;
        View mTab;

        Model(Builder builder) {
            mIcon = builder.mIcon;
            mColor = builder.mColor;
            mSelectedIcon = builder.mSelectedIcon;
            mTitle = builder.mTitle;
            mBadgeTitle = builder.mBadgeTitle;
        }

        public void showBadge() {
            mBadgeShowing = true;
            if (mBar != null) mBar.update();
        }

        public void hideBadge() {
            mBadgeShowing = false;
            if (mBar != null) mBar.update();
        }

        void bind(boolean selected, boolean badged) {
            if (mTab == null) return;
            ((ImageView) mTab.findViewById(R.id.ntb_icon))
                    .setImageDrawable(selected && mSelectedIcon != null ? mSelectedIcon : mIcon);
            ((TextView) mTab.findViewById(R.id.ntb_title)).setText(mTitle);
            TextView badge = mTab.findViewById(R.id.ntb_badge);
            badge.setText(mBadgeTitle);
            badge.setVisibility(badged && mBadgeShowing ? VISIBLE : GONE);
            mTab.setSelected(selected);
            mTab.setAlpha(selected ? 1f : 0.5f);
            mTab.setBackgroundColor(selected ? mColor : Color.TRANSPARENT);
        }

        public static class Builder {
            private final Drawable mIcon;
            private final int mColor;
            private Drawable mSelectedIcon;
            private String mTitle;
            private String mBadgeTitle;

            public Builder(Drawable icon, int color) {
                mIcon = icon;
                mColor = color;
            }

            public Builder selectedIcon(Drawable icon) {
                mSelectedIcon = icon;
                return this;
            }

            public Builder title(String title) {
                mTitle = title;
                return this;
            }

            public Builder badgeTitle(String badgeTitle) {
                mBadgeTitle = badgeTitle;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }
}
