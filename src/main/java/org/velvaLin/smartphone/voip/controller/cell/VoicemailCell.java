/*
 * Shows one voicemail entry with an avatar, number, date and seek bar, and passes play and call
 * taps to a VoicemailCellDelegate with the stored row. Callers switch the play button image with
 * showPlaying and hidePlaying. They set the texts and the avatar through the setters, and the
 * title text is also passed to the avatar as its title name.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.view.NtAvatar;

public class VoicemailCell extends RecyclerView.ViewHolder {

    NtAvatar avatarView;
    TextView titleTextView;
    TextView subtitleTextView;
    public SeekBar progressBar;
    ImageView voicemailHandlePlay;
    ImageView voicemailHandleCall;
    /**
     * Both click handlers read this when tapped, so it has to match the holder's current position.
     */
    public int row;

    /**
     * Neither click handler checks this for null, so it has to be set before either button can be
     * tapped.
     */
    public VoicemailCellDelegate delegate;

    public VoicemailCell(@NonNull View itemView) {
        super(itemView);

        avatarView = itemView.findViewById(R.id.voicemail_cell_avatar);
        titleTextView = itemView.findViewById(R.id.voicemail_cell_number);
        subtitleTextView = itemView.findViewById(R.id.voicemail_cell_date);
        progressBar = itemView.findViewById(R.id.voicemail_cell_seekbar);
        voicemailHandlePlay = itemView.findViewById(R.id.voicemail_cell_play);
        voicemailHandleCall = itemView.findViewById(R.id.voicemail_cell_call);

        // Tints only the seek bar thumb with the app's blue. SRC_IN keeps the thumb's shape but
        // replaces its colour.
        progressBar.getThumb().setColorFilter(TalkApplication.getInstance().getResources().getColor(R.color.color_velvalin_blue), PorterDuff.Mode.SRC_IN);

        voicemailHandlePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.voicemailCellPlayForRow(row);
            }
        });

        voicemailHandleCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.voicemailCellHandleCallForRow(row);
            }
        });
    }

    public void showPlaying() {
        voicemailHandlePlay.setImageResource(R.drawable.icon_voicemail_pause);
    }

    public void hidePlaying() {
        voicemailHandlePlay.setImageResource(R.drawable.icon_voicemail_play);
    }

    public void setTitleText(String titleString) {
        titleTextView.setText(titleString);
        avatarView.setTitleName(titleString);
    }


    public void setAvatar(String uri) {
        avatarView.setAvatar(uri);
    }

    public void setSubtitleText(String subtitleString) {
        subtitleTextView.setText(subtitleString);
    }

}
