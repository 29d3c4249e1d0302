/*
 * Shows a bar that reflects the shared TokTvClient connection status. NOT_CONNECTED and CONNECTING
 * show a connecting message, CONNECTED shows a message that hides itself after two seconds, and
 * any other status shows an offline message. Status changes arrive through the StatusListener
 * callback, which is registered only while the view is attached. Each change goes through one of
 * three setters that ignore a repeat of the current status. show and hide slide the bar in or out
 * when attached, and otherwise just toggle its visibility.
 */
package tv.tok.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.util.ResourceCompat;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.SlideIn;
import tv.tok.view.anim.SlideOut;
import tv.tok.view.anim.ViewAnimation;
import tv.tok.xmpp.TokTvClient;

public class ConnectionStatusBar extends FrameLayout implements TokTvClient.StatusListener {

    private enum InnerStatus {
        OFFLINE,
        CONNECTING,
        CONNECTED
    }

    /**
     * Static and bound to the main looper, so the delayed hide runs on the UI thread for every
     * instance; removeCallbacks takes only this instance's runnable.
     */
    private static final Handler handler;

    static {
        handler = new Handler(Looper.getMainLooper());
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private Context context;
    private boolean attached;
    /**
     * Tracks whether the bar should be shown. show and hide set it at once, before any slide
     * animation finishes.
     */
    private boolean visible;
    private TextView statusText;
    private ImageView connectedIcon;
    /**
     * Starts as null, so the first status always applies.
     */
    private InnerStatus status;

    public ConnectionStatusBar(Context context) {
        super(context);
        initViews(context);
    }

    public ConnectionStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ConnectionStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConnectionStatusBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        this.visible = false;
        this.attached = false;
        LayoutInflater.from(context).inflate(R.layout.toktv_view_connectionstatusbar, this, true);
        this.statusText = (TextView) findViewById(R.id.toktv_status);
        this.connectedIcon = (ImageView) findViewById(R.id.toktv_status_connected);
        setVisibility(GONE);
        // Sets the initial look while still detached. If the client is already connected at this
        // point, the status becomes CONNECTED while the bar is not visible, so the bar stays
        // hidden.
        onConnectionStatusChanged(TokTvClient.getInstance().getConnectionStatus());
    }

    private void setOfflineStatus() {
        if (status == InnerStatus.OFFLINE) {
            return;
        }
        status = InnerStatus.OFFLINE;
        // Drops any pending auto-hide left from a connected state, so the offline message stays
        // up.
        cancelHide();
        setBackgroundColor(ResourceCompat.getColorCompat(context, R.color.toktv_connectionstatusbar_notconnected_bg));
        statusText.setTextColor(ResourceCompat.getColorCompat(context, R.color.toktv_connectionstatusbar_notconnected_fg));
        statusText.setText(R.string.toktv_connectionstatus_offline);
        connectedIcon.setVisibility(View.GONE);
        show();
    }

    private void setConnectingStatus() {
        if (status == InnerStatus.CONNECTING) {
            return;
        }
        status = InnerStatus.CONNECTING;
        cancelHide();
        setBackgroundColor(ResourceCompat.getColorCompat(context, R.color.toktv_connectionstatusbar_notconnected_bg));
        statusText.setTextColor(ResourceCompat.getColorCompat(context, R.color.toktv_connectionstatusbar_notconnected_fg));
        statusText.setText(R.string.toktv_connectionstatus_connecting);
        connectedIcon.setVisibility(View.GONE);
        show();
    }

    private void setConnectedStatus() {
        if (status == InnerStatus.CONNECTED) {
            return;
        }
        // The status is recorded even when nothing is shown, so a later repeat of CONNECTED stays
        // a no-op.
        status = InnerStatus.CONNECTED;
        if (!visible) {
            return; // this way we avoid displaying the "connected" notification when we didn't display the "connecting" one
        }
        cancelHide();
        setBackgroundColor(ResourceCompat.getColorCompat(context, R.color.toktv_connectionstatusbar_connected_bg));
        statusText.setTextColor(ResourceCompat.getColorCompat(context, R.color.toktv_connectionstatusbar_connected_fg));
        statusText.setText(R.string.toktv_connectionstatus_connected);
        connectedIcon.setVisibility(View.VISIBLE);
        show();
        // Hides after 2000 ms; the cancelHide call in every setter drops that hide if the status
        // changes first.
        scheduleHide();
    }

    private void show() {
        if (!visible) {
            visible = true;
            if (attached) {
                SlideIn.create(this, SlideDirection.TOP)
                        .start();
            } else {
                setVisibility(VISIBLE);
            }
        }
    }

    private void hide() {
        if (visible) {
            visible = false;
            if (attached) {
                // Visibility becomes GONE only when the slide ends, canceled or not, so the bar
                // stays laid out during the animation.
                SlideOut.create(this, SlideDirection.TOP, null, new ViewAnimation.EndListener() {
                            @Override
                            public void onEnd(ViewAnimation animation, boolean canceled) {
                                setVisibility(GONE);
                            }
                        })
                        .start();
            } else {
                setVisibility(GONE);
            }
        }
    }

    private void scheduleHide() {
        handler.postDelayed(hideRunnable, 2000L);
    }

    private void cancelHide() {
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TokTvClient.getInstance().addStatusListener(this, true);
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A hide posted before detaching can still run later; with attached false it only sets the
        // visibility to GONE.
        attached = false;
        TokTvClient.getInstance().removeStatusListener(this);
    }

    @Override
    public void onConnectionStatusChanged(TokTvClient.ConnectionStatus connectionStatus) {
        // NOT_CONNECTED is handled like CONNECTING, so a dropped connection shows the connecting
        // message.
        if (connectionStatus == TokTvClient.ConnectionStatus.NOT_CONNECTED || connectionStatus == TokTvClient.ConnectionStatus.CONNECTING) {
            setConnectingStatus();
        } else if (connectionStatus == TokTvClient.ConnectionStatus.CONNECTED) {
            setConnectedStatus();
        } else {
            setOfflineStatus();
        }
    }
}
