/*
 * Base activity for the app's screens: it treats the toolbar home button as back, brackets Tapjoy
 * session logging with onStart and onStop, shows a progress overlay on top of the content frame,
 * hides the soft keyboard and shows a one-button dialog through AlertController. The overlay is
 * tracked by the content frame's child count: one child means only the screen's own layout is
 * present, more means the overlay is shown as the last child. updateProgressInfo() works only
 * between showProgress(true) and showProgress(false), while mProgressView is set.
 */
package org.velvaLin.smartphone.common.base;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tapjoy.Tapjoy;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.utils.Logger;

/**
 * The abstract Controller implementation from which all specific Controllers should inherit.
 *
 */
public abstract class BaseController extends AppCompatActivity {

    protected abstract void init();

    // a progress view to be used when needed
    private View mProgressView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The event is still passed to the superclass, and its result is returned whether or not
        // home was pressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start TapJoy session logging
        Tapjoy.onActivityStart(this);
    }

    @Override
    public void onStop() {
        // Stop is logged before super.onStop(), the reverse of onStart, where start is logged
        // after super.onStart().
        Tapjoy.onActivityStop(this);
        super.onStop();
    }

    public void showProgress(boolean shouldShow) {
        FrameLayout frame = findViewById(android.R.id.content);

        if (shouldShow) {
            // Skipping inflation when a second child exists keeps repeated show calls from
            // stacking overlays.
            if (frame.getChildCount() == 1) {
                // progress is not yet inflated. Inflate it now
                Logger.log("Will display the progress.");
                // Inflating with a root attaches the layout to the frame and returns the frame
                // itself, so later text lookups search the frame's descendants.
                mProgressView = View.inflate(this, R.layout.view_progress, frame);
            }

            if (mProgressView != null) {
                TextView textView = mProgressView.findViewById(R.id.progress_text);
                // Each show clears any text left by an earlier updateProgressInfo() call.
                textView.setText("");
            }

        } else {
            if (frame.getChildCount() > 1) {
                // progress is displayed as the last child. Remove it now
                Logger.log("Will hide the progress.");

                // The overlay is taken to be the last child, so a view added to the content frame
                // after it would be removed in its place.
                frame.removeViewAt(frame.getChildCount() - 1);
                mProgressView = null;
            }
        }
    }

    /**
     * Updates the displayed progress context. E.g. <i>Please wait processing...</i>
     */
    public void updateProgressInfo(String textInfo) {
        if (mProgressView != null) {
            TextView textView = mProgressView.findViewById(R.id.progress_text);
            textView.setText(textInfo);
        }
    }

    /**
     * Dismisses the soft keyboard
     */
    public void dismissKeyboard() {
        // With no focused view or no window token there is no window to hide the keyboard from, so
        // nothing is done.
        if ((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
            InputMethodManager inputManager =
                    (InputMethodManager) this.
                            getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Dismisses the soft keyboard
     */
    public void dismissKeyboard(View view) {
        InputMethodManager inputManager =
                (InputMethodManager) this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);

        // The given view must be non-null; its window token picks the window whose keyboard is
        // hidden.
        inputManager.hideSoftInputFromWindow(
                view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showOkDialog(String title, String message) {
        new AlertController(this).show(true,
                title, message,
                "OK", null, null, null);
    }
}
