// Stand-in for material intro screen (agency.tango.materialintroscreen): the extra button a slide
// shows, with its text and its action.
package agency.tango.materialintroscreen;

import android.view.View;

public class MessageButtonBehaviour {
    final View.OnClickListener mClickListener;
    final String mMessageButtonText;

    public MessageButtonBehaviour(View.OnClickListener clickListener, String messageButtonText) {
        mClickListener = clickListener;
        mMessageButtonText = messageButtonText;
    }
}
