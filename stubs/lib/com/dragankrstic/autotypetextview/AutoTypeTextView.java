/*
 * Stand-in for the AutoTypeTextView library, which no registry serves: a TextView that types its
 * text out one character at a time.
 */
package com.dragankrstic.autotypetextview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoTypeTextView extends TextView {

    /** Pause between two typed characters at speed 1, in ms. */
    public static final long CHARACTER_DELAY = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int decryptionSpeed = 1;
    private String target = "";
    private int typed;

    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            typed++;
            AutoTypeTextView.super.setText(target.substring(0, typed), BufferType.NORMAL);
            if (typed < target.length()) {
                handler.postDelayed(this, CHARACTER_DELAY * decryptionSpeed);
            }
        }
    };

    public AutoTypeTextView(Context context) {
        super(context);
    }

    public AutoTypeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoTypeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A larger speed value types more slowly. */
    public void setDecryptionSpeed(int decryptionSpeed) {
        this.decryptionSpeed = Math.max(1, decryptionSpeed);
    }

    /** Clears the view and types text out, replacing any typing still running. */
    public void animateDecryption(String text) {
        handler.removeCallbacks(typeNext);
        target = text == null ? "" : text;
        typed = 0;
        super.setText("", BufferType.NORMAL);
        if (!target.isEmpty()) {
            handler.postDelayed(typeNext, CHARACTER_DELAY * decryptionSpeed);
        }
    }

    /** Plain text stops any typing still running. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (handler != null) {
            handler.removeCallbacks(typeNext);
        }
        super.setText(text, type);
    }
}
