/*
 * Html.fromHtml calls this for the tags it does not handle, with the opening and closing calls in
 * document order on the same Editable. A list item becomes a bullet and a space, starting on a new
 * line and followed by a newline. For strike and del, the offset where the text starts is recorded
 * and the text is spanned when the tag closes.
 */
package org.velvaLin.smartphone.common.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Adds the tags Html.fromHtml leaves out: list items become bulleted lines and strike/del text is
 * struck through.
 */
public class ExtendedTagHandler implements Html.TagHandler {

    /**
     * Offset in the output where the last strike or del tag opened.
     */
    private int mStrikeStart;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // Starts a new line unless the output is empty or already ends in a newline, so no
                // blank line appears between items.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }
                output.append("\u2022 ");
            } else {
                output.append("\n");
            }
        } else if (tag.equalsIgnoreCase("strike") || tag.equalsIgnoreCase("del")) {
            if (opening) {
                mStrikeStart = output.length();
            } else {
                // EXCLUSIVE_EXCLUSIVE keeps text appended after the closing tag from being struck
                // through.
                output.setSpan(new StrikethroughSpan(), mStrikeStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
