// Stand-in for material intro screen (agency.tango.materialintroscreen): builds a SlideFragment;
// colors and image are resource ids.
package agency.tango.materialintroscreen;

import android.os.Bundle;

/**
 * This builder has no permission setters, unlike the library's.
 */
public class SlideFragmentBuilder {
    private final Bundle mArgs = new Bundle();

    public SlideFragmentBuilder backgroundColor(int colorRes) {
        mArgs.putInt(SlideFragment.BACKGROUND_COLOR, colorRes);
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int colorRes) {
        mArgs.putInt(SlideFragment.BUTTONS_COLOR, colorRes);
        return this;
    }

    public SlideFragmentBuilder image(int drawableRes) {
        mArgs.putInt(SlideFragment.IMAGE, drawableRes);
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        mArgs.putString(SlideFragment.TITLE, title);
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        mArgs.putString(SlideFragment.DESCRIPTION, description);
        return this;
    }

    public SlideFragment build() {
        SlideFragment slide = new SlideFragment();
        slide.setArguments(new Bundle(mArgs));
        return slide;
    }
}
