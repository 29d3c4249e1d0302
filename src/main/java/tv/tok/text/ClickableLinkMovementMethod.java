/*
 * Handles taps on links in a TextView: on finger lift, finds the URLSpan under the touch and lets
 * onLinkClick take it before the span's own click runs. Every other event goes to
 * LinkMovementMethod unchanged.
 */
package tv.tok.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A tap on a URLSpan is offered to onLinkClick first; only when that returns false does the span
 * open the link as usual.
 */
public class ClickableLinkMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        // Only a finger lift is checked; a missing layout means the text is not laid out yet.
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            // Converts the touch into layout coordinates by removing padding and adding the scroll
            // offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // A zero-width range finds spans covering that offset; when spans overlap, the first
            // returned wins.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                if (!onLinkClick(links[0].getURL(), widget)) {
                    links[0].onClick(widget);
                }
                // Clears the selection the text may still hold after the tap; returning true
                // consumes the event.
                Selection.removeSelection(buffer);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Returns true when the link was dealt with.
     */
    protected boolean onLinkClick(String url, View view) {
        return false;
    }
}
