// Stand-in for material intro screen (agency.tango.materialintroscreen): the translation applied
// to one of the intro's views as it enters; none leaves the view as it is.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public class ViewTranslationWrapper {
    private final View mView;
    private IViewTranslation mEnterTranslation;

    public ViewTranslationWrapper(View view) {
        mView = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation translation) {
        mEnterTranslation = translation;
        return this;
    }

    public void enter(float percentage) {
        if (mEnterTranslation != null) mEnterTranslation.translate(mView, percentage);
    }
}
