// Stand-in for material intro screen (agency.tango.materialintroscreen): one slide (image, title,
// description on its background color), kept in its arguments so it survives recreation.
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.velvaLin.smartphone.R;

public class SlideFragment extends Fragment {
    static final String BACKGROUND_COLOR = "background_color";
    static final String BUTTONS_COLOR = "buttons_color";
    static final String IMAGE = "image";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";

    int backgroundColorRes() { return getArguments().getInt(BACKGROUND_COLOR); }

    int buttonsColorRes() { return getArguments().getInt(BUTTONS_COLOR); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mis_slide, container, false);
        view.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), backgroundColorRes()));
        ((ImageView) view.findViewById(R.id.mis_image)).setImageResource(getArguments().getInt(IMAGE));
        ((TextView) view.findViewById(R.id.mis_title)).setText(getArguments().getString(TITLE));
        ((TextView) view.findViewById(R.id.mis_description)).setText(getArguments().getString(DESCRIPTION));
        return view;
    }
}
