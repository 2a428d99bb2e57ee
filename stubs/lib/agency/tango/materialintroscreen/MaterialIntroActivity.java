// Stand-in for material intro screen (agency.tango.materialintroscreen): an activity paging through
// the slides that subclasses add. Back and next move between slides; next on the last slide is
// finish, which calls onFinish() and closes the activity. With the last-slide alpha exit, an empty
// page follows the last slide: swiping onto it fades the intro out and finishes it the same way.
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

import org.velvaLin.smartphone.R;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends FragmentActivity {
    private final List<SlideFragment> mSlides = new ArrayList<>();
    private final List<MessageButtonBehaviour> mBehaviours = new ArrayList<>();
    private boolean mAlphaExit;
    private View mRoot;
    private ViewPager mPager;
    private Button mBack;
    private Button mMessage;
    private Button mNext;
    private ViewTranslationWrapper mBackTranslation;
    private FragmentPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_intro_activity);
        mRoot = findViewById(R.id.mis_root);
        mPager = findViewById(R.id.mis_pager);
        mBack = findViewById(R.id.mis_back);
        mMessage = findViewById(R.id.mis_message);
        mNext = findViewById(R.id.mis_next);
        mBackTranslation = new ViewTranslationWrapper(mBack);

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return mSlides.size() + (mAlphaExit && !mSlides.isEmpty() ? 1 : 0);
            }

            @Override
            public Fragment getItem(int position) {
                return position < mSlides.size() ? mSlides.get(position) : new Fragment();
            }
        };
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == 0) mBackTranslation.enter(positionOffset);
                if (position == mSlides.size() - 1 && mAlphaExit) mRoot.setAlpha(1 - positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (position == mSlides.size()) finishIntro();
                else update();
            }
        });
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next always moves on or finishes in this stub, with no check of the current
                // slide; the library's activity first asks the slide's canMoveFurther() and, if
                // that returns false, shows the slide's error message and stays on it.
                if (mPager.getCurrentItem() < mSlides.size() - 1) mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                else finishIntro();
            }
        });
        mMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBehaviours.get(mPager.getCurrentItem()).mClickListener.onClick(v);
            }
        });
    }

    public void enableLastSlideAlphaExitTransition(boolean enable) {
        mAlphaExit = enable;
        mAdapter.notifyDataSetChanged();
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return mBackTranslation;
    }

    public void addSlide(SlideFragment slide) {
        addSlide(slide, null);
    }

    public void addSlide(SlideFragment slide, MessageButtonBehaviour behaviour) {
        mSlides.add(slide);
        mBehaviours.add(behaviour);
        mAdapter.notifyDataSetChanged();
        update();
    }

    /** Called when the user finishes the intro, just before the activity closes. */
    public void onFinish() {
    }

    private void finishIntro() {
        onFinish();
        finish();
    }

    /** Shows the current slide's colors, message button and the back/next state. */
    private void update() {
        int position = mPager.getCurrentItem();
        SlideFragment slide = mSlides.get(position);
        int buttonsColor = ContextCompat.getColor(this, slide.buttonsColorRes());
        mRoot.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColorRes()));
        mBack.setTextColor(buttonsColor);
        mNext.setTextColor(buttonsColor);
        mNext.setText(position == mSlides.size() - 1 ? R.string.mis_finish : R.string.mis_next);
        mMessage.setBackgroundColor(buttonsColor);
        MessageButtonBehaviour behaviour = mBehaviours.get(position);
        mMessage.setVisibility(behaviour != null ? View.VISIBLE : View.INVISIBLE);
        mMessage.setText(behaviour != null ? behaviour.mMessageButtonText : null);
        mBack.setEnabled(position > 0);
        mBackTranslation.enter(position > 0 ? 1 : 0);
    }
}
