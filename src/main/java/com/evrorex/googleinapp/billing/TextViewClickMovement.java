package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A movement method for a TextView's links that hands them to a listener instead of opening them.
 * A tap calls onLinkClicked with the link and its kind (an empty url and NONE off a link); a long
 * press on a link calls onLongClick. Mail and phone links are handed on bare, without their scheme.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    public enum LinkType {
        EMAIL_ADDRESS, PHONE, WEB_URL, NONE
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String url, LinkType type);
        void onLongClick(String url);
    }

    private static final String MAILTO = "mailto:";
    private static final String TEL = "tel:";

    private final OnTextViewClickMovementListener listener;
    private final GestureDetector gestureDetector;
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(final OnTextViewClickMovementListener listener, Context context) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                String url = linkAt(event);
                if (url == null) {
                    listener.onLinkClicked("", LinkType.NONE);
                } else if (url.startsWith(MAILTO)) {
                    listener.onLinkClicked(url.substring(MAILTO.length()), LinkType.EMAIL_ADDRESS);
                } else if (url.startsWith(TEL)) {
                    listener.onLinkClicked(url.substring(TEL.length()), LinkType.PHONE);
                } else {
                    listener.onLinkClicked(url, LinkType.WEB_URL);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                String url = linkAt(event);
                if (url != null) {
                    listener.onLongClick(url);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** The url of the link under the event, or null. */
    private String linkAt(MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        return links.length == 0 ? null : links[0].getURL();
    }
}
