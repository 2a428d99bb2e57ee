package org.velvaLin.smartphone.voip.controller.cell;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.view.NtAvatar;

/**
 * ViewHolder for one history row. Besides the text and avatar, it shows one small arrow icon per
 * call event in arrowContainer.
 */
public class HistoryCell extends RecyclerView.ViewHolder {

    public NtAvatar avatarView;
    public TextView titleTextView;
    public TextView subtitleTextView;
    public LinearLayout arrowContainer;

    /**
     * Constructor of the HistoryCell. It sets all the primary views of the cell
     *
     * @param itemView The view that will be filled
     */
    public HistoryCell(@NonNull View itemView) {
        super(itemView);

        avatarView = itemView.findViewById(R.id.history_cell_avatarview);
        titleTextView = itemView.findViewById(R.id.history_cell_title);
        subtitleTextView = itemView.findViewById(R.id.history_cell_subtitle);
        arrowContainer = itemView.findViewById(R.id.history_cell_arrowcontainer);
    }

    /**
     * Add a new arrow to the history cell arrow container
     *
     * @param linearLayout the linear layout that will be modified
     * @param id           the drawable resource id of the new arrow
     */
    void addDrawableResource(LinearLayout linearLayout, int id) {
        // Sizes are given in dp and converted with this layout's context, so arrows keep the same
        // physical size on every screen density.
        Context ctx = linearLayout.getContext();

        int width = dpToPixels(10, ctx);
        int height = dpToPixels(10, ctx);
        int margin = dpToPixels(4, ctx);

        ImageView imageView = new ImageView(ctx);
        imageView.setImageResource(id);

        // Each arrow is 10dp square with a 4dp right margin separating it from the next arrow.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, margin, 0);
        linearLayout.addView(imageView, layoutParams);
    }

    /**
     * Convert dp to pixels
     *
     * @param dp      density pixel
     * @param context the context that we will use
     * @return the size in pixels
     */
    private int dpToPixels(int dp, Context context) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 10dp at density 1.5 gives 15.5, which becomes 15, while 4dp at density 2.625
        // gives 11.0, which becomes 11.
        float scale = context.getResources().getDisplayMetrics().density;

        return (int) (dp * scale + 0.5f);
    }

    /**
     * Remove all the arrows present in the history cell
     */
    public void removeAllArrows() {
        // Cells are recycled, so the arrows from the previous binding must be cleared before new
        // ones are added.
        arrowContainer.removeAllViews();
    }

    /**
     * Set the history cell avatar from the given photo URI
     *
     * @param uri the photo URI that will be used in the avatar
     */
    public void setAvatar(String uri) {
        avatarView.setAvatar(uri);
    }

    /**
     * Set the history cell avatar to the given image
     *
     * @param imageData the image data that will be used in the avatar
     */
    public void setAvatar(byte[] imageData) {
        avatarView.setAvatar(imageData);
    }

    /**
     * Set the history cell title
     *
     * @param titleString the text used for the title and the avatar
     */
    public void setTitleText(String titleString) {
        titleTextView.setText(titleString);
        // The same string also goes to the avatar, so title and avatar stay consistent.
        avatarView.setTitleName(titleString);
    }

    /**
     * Set the history cell correct arrows depending of the call type
     *
     * @param callEvents the different calls of the related history
     */
    public void showCallArrows(List<NtVoipHistoryItem> callEvents) {
        // Clearing first keeps arrows from piling up across rebinds. A null list therefore leaves
        // the container empty.
        removeAllArrows();

        if (callEvents == null) {
            return;
        }

        // One arrow per event, in list order. Null events, and events of any type not listed
        // below, add no arrow.
        for (NtVoipHistoryItem event : callEvents) {
            if (event == null) {
                continue;
            }

            if (event.getType() == NtVoipHistoryItem.HISTORY_TYPE.TYPE_INCOMING) {
                addDrawableResource(arrowContainer, R.drawable.call_arrow_green_down);
            } else if (event.getType() == NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING) {
                addDrawableResource(arrowContainer, R.drawable.call_arrow_green);
            } else if (event.getType() == NtVoipHistoryItem.HISTORY_TYPE.TYPE_INCOMING_MISSED) {
                addDrawableResource(arrowContainer, R.drawable.call_arrow_red);
            } else if (event.getType() == NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING_MISSED) {
                addDrawableResource(arrowContainer, R.drawable.call_arrow_red_up);
            }
        }
    }
}
