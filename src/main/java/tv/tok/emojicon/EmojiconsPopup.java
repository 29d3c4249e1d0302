/*
 * Shows an EmojiconPicker above a backspace row as a full-width popup at the bottom of rootView,
 * sized to the soft keyboard. After setUp, each global layout of rootView measures how far the
 * keyboard covers the window. That updates keyboardHeight and keyboardOpen, resizes the popup and
 * notifies the PopupListener. It also opens the popup when showAtBottomPending deferred it, and
 * dismiss cancels that deferral. Emoji taps go to the picker's listener, backspace taps to the
 * BackspaceListener.
 */
package tv.tok.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Emoji picker shown in place of the soft keyboard, with the keyboard's height. setUp watches the
 * root view to learn when the keyboard opens or closes.
 */
public class EmojiconsPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface BackspaceListener {
        void onBackspace(View v);
    }

    /**
     * onKeyboardSizeChanged reports an opened keyboard's height; onDismiss a closed keyboard.
     */
    public interface PopupListener {
        void onKeyboardSizeChanged(int height);
        void onDismiss();
    }

    private final View rootView;
    private final EmojiconPicker picker;
    private BackspaceListener backspaceListener;
    private PopupListener keyboardListener;
    private boolean keyboardOpen;
    /**
     * Set by showAtBottomPending while the keyboard is closed; consumed by the next layout that
     * finds it open.
     */
    private boolean pendingOpen;
    private int keyboardHeight;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF5F5F5);
        picker = new EmojiconPicker(context);
        // Height 0 with weight 1 gives the picker all space left after the backspace row.
        content.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setGravity(Gravity.CENTER);
        backspace.setPadding(0, 12, 0, 12);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the listener may be set or replaced after construction.
                if (backspaceListener != null) {
                    backspaceListener.onBackspace(v);
                }
            }
        });
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 250 dp holds only until a keyboard height has been measured.
        setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics())));
    }

    /**
     * The visible frame shrinks by the keyboard height; more than 150 dp counts as an open
     * keyboard, so a navigation bar alone does not.
     */
    public void setUp() {
        // Without this call keyboardOpen never becomes true, and a showAtBottomPending popup never
        // appears.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // The keyboard covers the part of the root below the visible frame. For example, root
        // height 1920 px with a frame bottom of 1100 gives 820 px; at density 2 the limit is 300
        // px, so the keyboard counts as open.
        int height = rootView.getRootView().getHeight() - r.bottom;
        // This branch runs on every layout while the keyboard is open, so onKeyboardSizeChanged
        // may repeat with the same height.
        if (height > 150 * rootView.getResources().getDisplayMetrics().density) {
            keyboardHeight = height;
            setHeight(height);
            keyboardOpen = true;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardSizeChanged(height);
            }
            if (pendingOpen) {
                pendingOpen = false;
                showAtBottom();
            }
        } else if (keyboardOpen) {
            keyboardOpen = false;
            if (keyboardListener != null) {
                keyboardListener.onDismiss();
            }
        }
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        // keyboardHeight stays 0 until a keyboard has been measured; until then the current
        // height, initially 250 dp, is kept.
        if (keyboardHeight > 0) setHeight(keyboardHeight);
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shown as soon as the keyboard opens; at once if it is already open.
     */
    public void showAtBottomPending() {
        if (keyboardOpen) showAtBottom();
        else pendingOpen = true;
    }

    @Override
    public void dismiss() {
        // Clearing the flag stops a dismissed popup from reappearing when the keyboard next opens.
        pendingOpen = false;
        super.dismiss();
    }

    public void setOnSoftKeyboardListener(PopupListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconPicker.OnEmojiconClickedListener listener) {
        picker.setOnEmojiconClickedListener(listener);
    }

    public void setOnBackspaceClickedListener(BackspaceListener listener) {
        backspaceListener = listener;
    }
}
