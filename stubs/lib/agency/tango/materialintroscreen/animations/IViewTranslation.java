// Stand-in for material intro screen (agency.tango.materialintroscreen): moves a view as a slide
// scrolls in; percentage runs from 0 (not in) to 1 (fully in).
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
