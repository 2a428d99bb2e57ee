/*
 * Holds the views of one chat bubble and fills them for a text, audio or image message.
 * hideEverything hides the content views, and each set...Cell method makes only its own content
 * visible. Because of that, a recycled holder shows a single kind of content only if
 * hideEverything runs before the setter. Taps on the play button, seek bar, shared image and
 * avatar go to the ChatCellDelegate with the row given to setRow. The timestamp colour switches
 * between red and the colour the layout had at construction.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.view.NtAvatar;

public class ChatCell extends RecyclerView.ViewHolder {
    /**
     * Playback states kept as the play button's tag; setAudioCell resets the tag to AUDIO_STOPPED
     * on every bind.
     */
    public static final int AUDIO_STOPPED = 0;
    public static final int AUDIO_PLAYING = 1;
    public static final int AUDIO_PAUSED = 2;

    public NtAvatar avatarView;

    TextView messageTextView;
    LinearLayout audioContainer;
    public ImageView playButton;
    TextView audioLengthTextView;
    public ProgressBar audioSeekBar;
    ImageView sharedImageView;
    LinearLayout timestampContainer;
    public TextView timestampTextView;
    ImageView timestampIcon;
    View background;

    /**
     * The delegate and the row are set at bind time and read when a tap happens, so a recycled
     * holder reports the row it currently shows.
     */
    ChatCellDelegate mDelegate;
    int mRow;
    boolean mIsIncoming;
    int originalTimestampColor;

    public ChatCell(final View itemView) {
        super(itemView);
        this.avatarView = itemView.findViewById(R.id.avatarView);
        this.messageTextView = itemView.findViewById(R.id.messageTextView);
        this.audioContainer = itemView.findViewById(R.id.audioContainer);
        this.playButton = itemView.findViewById(R.id.playButton);
        this.audioLengthTextView = itemView.findViewById(R.id.audioLengthTextView);
        this.audioSeekBar = itemView.findViewById(R.id.audioSeekBar);
        this.sharedImageView = itemView.findViewById(R.id.sharedImageView);
        this.timestampContainer = itemView.findViewById(R.id.timestampContainer);
        this.timestampTextView = itemView.findViewById(R.id.timestampTextView);
        this.timestampIcon = itemView.findViewById(R.id.timestampIcon);
        this.background = itemView.findViewById(R.id.chat_cell_background);

        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delegate set, the tap is ignored.
                if (ChatCell.this.mDelegate != null) {
                    ChatCell.this.mDelegate.playAudioAtRow(ChatCell.this, mRow);
                }
            }
        });


        this.audioSeekBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatCell.this.mDelegate.playAudioAtRow(ChatCell.this, mRow);
            }
        });

        this.sharedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatCell.this.mDelegate != null) {
                    ChatCell.this.mDelegate.showImageAtRow(ChatCell.this.mRow);
                }
            }
        });

        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatCell.this.mDelegate != null) {
                    ChatCell.this.mDelegate.openContactDetails(ChatCell.this.mRow);
                }
            }
        });

        // Read once, before any setTextColor call, so it holds the layout's own timestamp colour,
        // which setTimestampColor restores to undo highlighting.
        originalTimestampColor = this.timestampTextView.getCurrentTextColor();

        // Make links in the message clickable
        this.messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setBackground(int resId) {
        background.setBackgroundResource(resId);
    }

    public void setDelegate(ChatCellDelegate delegate) {
        this.mDelegate = delegate;
    }

    public void setRow(int row) {
        this.mRow = row;
    }

    public void hideEverything() {
        // The avatar becomes INVISIBLE rather than GONE, so it keeps its space in the layout while
        // the content views collapse.
        this.avatarView.setVisibility(View.INVISIBLE);
        this.messageTextView.setVisibility(View.GONE);
        this.audioContainer.setVisibility(View.GONE);
        this.sharedImageView.setVisibility(View.GONE);
    }

    public void showAvatar(boolean avatar) {
        if (avatar) {
            this.avatarView.setVisibility(View.VISIBLE);
        } else {
            this.avatarView.setVisibility(View.INVISIBLE);
        }
    }

    public void setAudioCell(long audioLength, String timestamp, boolean highlighted, boolean isIncoming) {
        // The length is shown with an s suffix, so 12 becomes "12s"; the seek bar restarts at 0 on
        // each bind.
        this.audioLengthTextView.setText(audioLength + "s");
        this.audioSeekBar.setProgress(0);
        // Only the audio views are made visible here; the text and image views keep whatever
        // visibility they had before.
        this.audioContainer.setVisibility(View.VISIBLE);
	    this.timestampTextView.setText(timestamp);
	    setTimestampColor(highlighted);
	    mIsIncoming = isIncoming;
        this.playButton.setTag(AUDIO_STOPPED);
    }

    public void setTextCell(String messageText, String timestamp, boolean highlighted, boolean isIncoming) {
        // Only the message view is shown; the audio and image views are left as they were.
        this.messageTextView.setVisibility(View.VISIBLE);
        this.messageTextView.setText(messageText);
        // Highlighting colours only the text after the first '-' red, e.g. "Jan 5 - 10:30" keeps
        // "Jan 5 -" and reddens " 10:30". Without a '-' the timestamp is plain; the colour a
        // recycled holder may carry is reset first.
        setTimestampColor(false);
        if (highlighted && timestamp.contains("-")) {
            int separatorIndex = timestamp.indexOf('-');
            String fullDate = String.format("%s <font color=#FF0000>%s</font>", timestamp.substring(0, separatorIndex + 1), timestamp.substring(separatorIndex + 1));
            this.timestampTextView.setText(Html.fromHtml(fullDate));
        } else {
            this.timestampTextView.setText(timestamp);
        }
	    mIsIncoming = isIncoming;
    }

    public void setImageCell(Bitmap image, String timestamp, boolean highlighted, boolean isIncoming) {
        // Like the other setters, this one only makes its own view visible and does not hide the
        // text or audio views.
        this.sharedImageView.setVisibility(View.VISIBLE);
        this.timestampTextView.setText(timestamp);
	    this.sharedImageView.setImageBitmap(image);
	    setTimestampColor(highlighted);
	    mIsIncoming = isIncoming;
    }

    private void setTimestampColor(boolean highlighted) {
	    // A highlighted timestamp is coloured plain red as a whole; otherwise the saved colour is
	    // restored, so a reused holder does not keep red from an earlier row.
	    if (highlighted) {
		    this.timestampTextView.setTextColor(Color.RED);
	    } else {
		    this.timestampTextView.setTextColor(originalTimestampColor);
	    }
    }

    /**
     * Returns the flag stored by the most recent set...Cell call, or false if none has run.
     */
    public boolean isIncomingMessage() {
        return mIsIncoming;
    }
}
