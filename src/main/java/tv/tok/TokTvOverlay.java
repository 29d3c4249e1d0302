/*
 * Floats a social button over a host activity; tapping it slides up a panel with a sound carousel,
 * a recent-users bar and call controls, with an area above the panel for banners, video
 * interstitials and group-photo previews. The host forwards onStart, onStop, back presses and
 * activity results; onStart registers this overlay with the session, chat, conference, ads,
 * presence and restore-status managers and onStop removes it. Slide animations run one at a time
 * through runExclusive, and each ends in releaseAnimationLock, which recomputes and applies the
 * Bounds and starts the next queued action. updateVisibility derives what is shown from many
 * shared flags.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.ads.Expirable;
import tv.tok.ads.AdLogger;
import tv.tok.ads.AdRequest;
import tv.tok.ads.AdsManager;
import tv.tok.chat.ChatManager;
import tv.tok.conference.ConferenceManager;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.links.LinkProcessor;
import tv.tok.net.ImageLoader;
import tv.tok.onboarding.ActionHighlighter;
import tv.tok.onboarding.OnboardingState;
import tv.tok.permission.PermissionHelper;
import tv.tok.avatar.RecentManager;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.util.VibrationHelper;
import tv.tok.view.BorderedPictureView;
import tv.tok.view.Carousel;
import tv.tok.view.ImageView;
import tv.tok.view.RecentListBar;
import tv.tok.view.ScrollView;
import tv.tok.view.VideoAdView;
import tv.tok.view.anim.AnimationGroup;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.MoveAnimation;
import tv.tok.view.anim.PopIn;
import tv.tok.view.anim.PopOut;
import tv.tok.xmpp.ChatHistoryRestoreStatus;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

/**
 * A full-screen FrameLayout that adds itself on top of the activity content in its constructor.
 * Most work happens on the UI thread through post and postDelayed, and many flags below are read
 * and written from those posted runnables and from manager callbacks.
 */
@SuppressLint("ViewConstructor")
class TokTvOverlay extends FrameLayout {
    private static final String TAG = AppConfig.logTag + ".TokTvOverlay";

    /**
     * Static and bound to the main looper, so showProgress, hideProgress and the unread timers can
     * reach the UI thread from any calling thread, shared by every overlay instance.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // earliest time at which the next friend bubble may appear
    private static long nextPopupTime = 0;

    /**
     * Refreshes registration state, badge and visibility on every registration event; added in
     * onStart and removed in onStop.
     */
    private final UIHelper.StateListener statusListener = new RegistrationListener();

    Activity activity;
    private int buttonStyleRes;
    private int overlayStyleRes;
    private ProgressDialog progressDialog;
    private UIHelper registrationManager;
    private AdsManager.AdListener adsListener;

    boolean landscape;
    boolean largeScreen;
    /**
     * Set in onStart and cleared in onStop; while false, setViewVisible switches visibility
     * without fading and the notify sound, group-photo sound, vibration and welcome highlighter
     * are skipped.
     */
    boolean attached;
    /**
     * Hides the button whatever the other flags say; only suppress sets it, and only while
     * detached, and onStart clears it again.
     */
    private boolean suppressed;
    /**
     * Animation lock guarded by pendingActions: true from the moment runExclusive starts an action
     * until releaseAnimationLock runs, so actions requested meanwhile wait in pendingActions and
     * run first in, first out.
     */
    boolean animating;
    final List<Runnable> pendingActions;

    /**
     * Visibility forced through setButtonVisible, held while a popup is on screen and released by
     * the popup's hide task.
     */
    private boolean buttonVisible;
    /**
     * Raised by requestOpenPanel and requestClosePanel before the lock is taken and lowered in the
     * animation end listener, so the button stays shown while the panel moves.
     */
    private boolean transitioning;
    boolean panelOpen;
    /**
     * True while a friend picture covers the button handle; blocks a second bubble and changes the
     * analytics value sent on tap.
     */
    boolean bubbleShown;
    /**
     * True while the ad area is slid in; computeButtonBounds then centres the button above the ad
     * area instead of the panel or placeholder.
     */
    boolean bannerShown;
    /**
     * Allows one popup at a time: group-photo previews, banners and interstitials that arrive
     * while it is set retry every 1000 ms until it is cleared.
     */
    boolean popupPending;
    /**
     * Last conference state acted on, so showCallControls and hideCallControls run only on a
     * change, not on every conference event.
     */
    private boolean callActive;

    /**
     * Gap in pixels kept between the button and the panel or ad area when the button is moved off
     * its placeholder.
     */
    private float buttonMargin;

    private ScrollView scroller;
    private RelativeLayout scrollable;
    /**
     * Invisible layout anchor placed by positionButton through RelativeLayout rules; the closed
     * button copies its position plus padding, since the margins are applied as padding.
     */
    View buttonPlaceholder;
    RelativeLayout button;
    ActionHighlighter highlighter;
    private View background;
    FrameLayout panel;
    RelativeLayout adArea;
    private Carousel carousel;
    private RecentListBar recentList;
    private View callControls;

    /**
     * Absolute positions in overlay coordinates, rebuilt by updateBounds; screenBounds stays
     * zero-sized until the scroller reports its first non-empty layout.
     */
    Bounds screenBounds;
    Bounds buttonBounds;
    Bounds panelBounds;
    Bounds adAreaBounds;

    private ImageView muteButton;
    private ImageView videoButton;
    /**
     * When set, a button tap posts this instead of toggling the panel or tracking the tap.
     */
    Runnable buttonClickAction;

    /**
     * Ads delivered by AdsListener and waiting to be shown, guarded by synchronizing on the list
     * itself; processAdQueue drains it from the front.
     */
    private final List<AdRequest> adQueue;
    VideoAdView interstitialView;

    /**
     * When true, any unread count keeps the button visible while restore is not running, with no
     * timeout.
     */
    private boolean forceButtonVisibility;
    /**
     * Seconds the button stays forced visible after new unread messages; zero or less disables the
     * timer entirely.
     */
    private int unreadTimeoutSeconds;
    private boolean unreadPending;
    /**
     * Created once and reused, so a later unread arrival cancels and restarts the same pending
     * timer instead of stacking several.
     */
    private Runnable unreadClearTask;
    private int unreadCount;
    // true while the chat history is being restored
    private boolean connected;
    private SessionManager.SessionListener userListener;
    private UnreadListener unreadListener;
    private ConnectionListener connectionListener;
    private ConferenceManager.ConferenceListener conferenceListener;
    private GroupPhotoManager.GroupPhotoListener groupPhotoListener;

    /**
     * Builds the whole view tree once. Orientation and screen size are read here; orientation is
     * refreshed later by LayoutChangeListener, the large-screen flag never. The overlay stays
     * invisible until applyBounds runs after the first usable layout.
     */
    public TokTvOverlay(Activity act, int buttonStyleRes, int overlayStyleRes) {
        super(act);

        activity = act;
        this.buttonStyleRes = buttonStyleRes;
        this.overlayStyleRes = overlayStyleRes;

        final Resources resources = getResources();

        Configuration config = resources.getConfiguration();
        landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        largeScreen = (config.screenLayout& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        forceButtonVisibility = resources.getBoolean(R.bool.toktv_force_button_visibility_when_unread_messages);
        unreadTimeoutSeconds = resources.getInteger(R.integer.toktv_button_visibility_when_unread_messages_timeout);
        unreadPending = false;

        attached = false;
        suppressed = false;
        animating = false;
        pendingActions = new ArrayList<>();

        buttonVisible = false;
        transitioning = false;
        panelOpen = false;
        bubbleShown = false;

        callActive = false;
        bannerShown = false;
        popupPending = false;

        buttonClickAction = null;
        adQueue = new ArrayList<>();

        userListener = new UserListener();
        unreadCount = 0;
        connected = false;
        unreadListener = new UnreadListener();
        connectionListener = new ConnectionListener();
        conferenceListener = new ConferenceListener();
        groupPhotoListener = new GroupPhotoListener();

        registrationManager = UIHelper.getInstance();
        adsListener = new AdsListener();

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.toktv_overlay, this, true);

        // Overlay margins become this view's padding and placeholder margins become its padding,
        // both before the first layout so the first measured sizes already include them.
        applyOverlayMargins();

        buttonPlaceholder = findViewById(R.id.toktv_button_closed_placeholder);
        positionButton(buttonPlaceholder);

        button = (RelativeLayout) findViewById(R.id.toktv_button);
        styleButton(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set buttonClickAction replaces the panel toggle; it is posted rather than run
                // so it executes after the touch event finishes.
                if( buttonClickAction!=null ) post(buttonClickAction);
                else {
                    // The analytics value is 1 when a friend bubble covers the button and 0
                    // otherwise.
                    TokTvAnalyticsHelper.trackEvent(activity, "User", "Social Button","Tap",bubbleShown?1L:0L);
                    togglePanel();
                }
            }
        });
        // Starts hidden; updateVisibility decides later whether it appears.
        button.setVisibility(View.INVISIBLE);
        buttonMargin = resources.getDimension(R.dimen.toktv_button_def_margin);

        highlighter = (ActionHighlighter) button.findViewById(R.id.toktv_button_highlighter);

        background = findViewById(R.id.toktv_background);
        background.setVisibility(View.INVISIBLE);

        panel = (FrameLayout) findViewById(R.id.toktv_panel);
        panel.setVisibility(View.INVISIBLE);
        initPanel();

        adArea = (RelativeLayout) findViewById(R.id.toktv_overpanel_area);
        adArea.setVisibility(View.VISIBLE);

        screenBounds = new Bounds(0,0,0,0);

        scrollable = (RelativeLayout) findViewById(R.id.toktv_scrollable);
        // Tapping the space around the open panel closes it, but only while no animation holds the
        // lock.
        scrollable.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( panelOpen && !animating) requestClosePanel();
            }
        });
        // Not clickable while the panel is closed; animateOpenPanel and animateClosePanel flip
        // this together with the scroller's touch traversal.
        scrollable.setClickable(false);

        scroller = (ScrollView) findViewById(R.id.toktv_scroller);
        // Tracks the overlay's usable size; its first non-empty layout supplies screenBounds and
        // the first applyBounds.
        scroller.addOnLayoutChangeListener(new LayoutChangeListener(resources));
        scroller.setTouchTraversable(true);

        this.setVisibility(View.INVISIBLE);
        activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fills the panel from its layout and wires the carousel, recent-users bar and call controls.
     * Call controls start visible only if a call was already active.
     */
    final void initPanel() {
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.toktv_overlay_panel,panel,true);

        carousel = (Carousel) panel.findViewById(R.id.toktv_carousel);
        carousel.setListener(new Carousel.CarouselListener() {
            @Override
            public void onSoundSelected(SoundManager.SoundInfo entry) {
                // Selection changes are logged only while the panel is open; the open animation
                // logs the sound on screen when it finishes.
                onSoundViewed(entry);
            }

            @Override
            public void onSoundTapped(SoundManager.SoundInfo entry) {
                playSound(entry);
            }

            @Override
            public void onGroupPhotoTapped() {
                openSocialScreen();
            }

            @Override
            public void onTouchStarted() {

            }
        });

        recentList = (RecentListBar) panel.findViewById(R.id.toktv_recentlistbar);
        recentList.setListener(new RecentListListener());

        callControls = panel.findViewById(R.id.toktv_call_controls);
        callControls.setVisibility(callActive ? VISIBLE : GONE);
        callControls.findViewById(R.id.toktv_closecall).setOnClickListener(new EndCallClickListener());
        muteButton = (ImageView) callControls.findViewById(R.id.toktv_mutemic);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the microphone and swaps background, tint and icon to match;
                // updateCallStatus applies the same three resources, so both places must change
                // together.
                if( ConferenceManager.isMicMuted() ){
                    ConferenceManager.setMicMuted(false);
                    muteButton.setBackgroundResource(R.drawable.toktv_action_mic_bg);
                    muteButton.setTokTvColorFilter(ResourceCompat.getColorCompat(activity, R.color.toktv_action_mic_fg));
                    muteButton.setImageResource(R.drawable.toktv_action_mic);
                } else {
                    ConferenceManager.setMicMuted(true);
                    muteButton.setBackgroundResource(R.drawable.toktv_action_mic_muted_bg);
                    muteButton.setTokTvColorFilter(ResourceCompat.getColorCompat(activity, R.color.toktv_action_mic_muted_fg));
                    muteButton.setImageResource(R.drawable.toktv_action_mic_muted);
                }
            }
        });
        videoButton = (ImageView) callControls.findViewById(R.id.toktv_video);
        videoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the Android Vibrator API, the pattern {0, 1000} and repeat index -1 means
                // start at once, vibrate one second, and play once.
                Vibrator systemService = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if(systemService != null) {
                    systemService.vibrate(new long[]{0, 1000}, -1);
                }

                ConferenceManager.startVideoConference(activity, false);
            }
        });
    }

    /**
     * The button shows unless suppressed, and only when at least one reason holds: global
     * visibility, a panel transition, open panel, shown banner, unread messages outside restore
     * with forced visibility or a running timer, an active conference, or a popup's request.
     * Example: connected false, unreadCount 2, forceButtonVisibility false, unreadPending true
     * gives visible even with global visibility off; once unreadClearTask clears unreadPending
     * that term drops out.
     */
    private boolean shouldShowButton() {
        return !(
                suppressed ||
                !(
                        TokTv.getButtonVisibility() ||
                        transitioning ||
                        panelOpen ||
                        bannerShown ||
                        (!connected && unreadCount > 0 && (forceButtonVisibility || unreadPending)) ||
                        ConferenceManager.isInConference() ||
                        buttonVisible
                )
        );
    }

    /**
     * Posts the refresh so the change applies after the current event; repeated calls with the
     * same value post nothing.
     */
    void setButtonVisible(boolean show) {
        if (buttonVisible != show) {
            buttonVisible = show;
            post(new Runnable() {
                @Override
                public void run() {
                    updateVisibility();
                }
            });
        }
    }

    /**
     * Resolves each side in three layers: the base overlay style, then the caller's overlay style
     * if it defines the attribute, then TokTv's forced margins. Example: base margin 8, caller
     * style sets only top 20, forced {-1,-1,-1,0} gives left 8, top 20, right 8, bottom 0,
     * assuming the base style sets no per-side values.
     */
    private void applyOverlayMargins() {
        float defMargin = ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMargin, 0);

        int margin = Math.round(defMargin);

        // The caller's general margin feeds the per-side defaults below, so per-side attributes
        // still win over it.
        if( overlayStyleRes!=0 && ResourceCompat.hasAttr(activity, overlayStyleRes, R.attr.toktvOverlayMargin) ){
            margin = Math.round(ResourceCompat.getDimensionAttr(activity, overlayStyleRes, R.attr.toktvOverlayMargin, margin));
        }

        int left   = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginLeft, margin));
        int top    = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginTop, margin));
        int right  = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginRight, margin));
        int bottom = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Overlay, R.attr.toktvOverlayMarginBottom, margin));

        if( overlayStyleRes!=0 ){
            if( ResourceCompat.hasAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginLeft) ){
                left = Math.round(ResourceCompat.getDimensionAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginLeft, left));
            }

            if( ResourceCompat.hasAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginTop) ){
                top = Math.round(ResourceCompat.getDimensionAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginTop, top));
            }

            if( ResourceCompat.hasAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginRight) ){
                right = Math.round(ResourceCompat.getDimensionAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginRight, right));
            }

            if( ResourceCompat.hasAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginBottom) ){
                bottom = Math.round(ResourceCompat.getDimensionAttr(activity, overlayStyleRes, R.attr.toktvOverlayMarginBottom, bottom));
            }
        }

        // Negative entries mean not forced; zero is a real value and removes that side's margin.
        int[] forced = TokTv.getOverlayForcedMargins();
        if( forced[0]>=0 ) left   = forced[0];
        if( forced[1]>=0 ) top    = forced[1];
        if( forced[2]>=0 ) right  = forced[2];
        if( forced[3]>=0 ) bottom = forced[3];
        setPadding(left, top, right, bottom);
    }

    /**
     * Resolves background colour, icon style and optional tint from the base button style, then
     * from the caller's button style. OR-ing 0xff000000 forces every colour opaque, whatever alpha
     * the style gave.
     */
    private void styleButton(View btn) {
        int color = ResourceCompat.getColorAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonBackground, 0xffffffff) | 0xff000000;
        int style = ResourceCompat.getIntAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonIcon, 1);
        Integer fg = null;
        if( ResourceCompat.hasAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonColorFilter) ){
            fg = ResourceCompat.getColorAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonColorFilter, 0xffffffff) | 0xff000000;
        }
        if( buttonStyleRes!=0 ){
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonBackground) ){
                color = ResourceCompat.getColorAttr(activity, buttonStyleRes, R.attr.toktvButtonBackground, 0xffffffff) | 0xff000000;
            }
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonIcon) ){
                style = ResourceCompat.getIntAttr(activity, buttonStyleRes, R.attr.toktvButtonIcon, 1);
            }
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonColorFilter) ){
                fg = ResourceCompat.getColorAttr(activity, buttonStyleRes, R.attr.toktvButtonColorFilter, 0xffffffff) | 0xff000000;
            }
        }
        GradientDrawable bgDrawable = (GradientDrawable) ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_button_bg);
        GradientDrawable border = (GradientDrawable) ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_button_border);
        bgDrawable.setColor(color);

        int r = (color >> 16) & 0x000000ff;
        int g = (color >> 8) & 0x000000ff;
        int b = color & 0x000000ff;

        // Relative luminance with Rec. 709 weights, 0 for black and 1 for white. Example:
        // background 0xff808080 gives 128/255 times the summed weights, about 0.502, so the border
        // is the dark translucent 0x33000000; a black background gives 0 and the light 0x33ffffff.
        float luminance = (r/255.0f * 0.213f) + (g/255.0f * 0.715f) + (b/255.0f * 0.072f);

        border.setColor(luminance<0.5f ? 0x33ffffff : 0x33000000);
        ((android.widget.ImageView)(btn.findViewById(R.id.toktv_button_border))).setImageDrawable(border);
        ((android.widget.ImageView)(btn.findViewById(R.id.toktv_button_background))).setImageDrawable(bgDrawable);
        android.widget.ImageView s = (android.widget.ImageView)(btn.findViewById(R.id.toktv_button_icon));
        // Icon style 2 picks the second icon; every other value, including an unknown one, picks
        // the first.
        if( style==2 ){
            s.setImageResource(R.drawable.toktv_button_style_2);
        } else {
            s.setImageResource(R.drawable.toktv_button_style_1);
        }

        // MULTIPLY tints the icon by the filter colour; without the attribute the icon keeps its
        // own colours.
        if( fg!=null ) s.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.MULTIPLY));
    }

    void positionButton(View btn) {
        // low byte: horizontal position, second byte: vertical position
        float defPosition = 2 | 3<<8;
        int position = ResourceCompat.getIntAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonPosition, (int)defPosition);
        float defMargin = 0;
        int margin = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonMargin, defMargin));

        // Position and general margin may each come from the caller's style; the general margin
        // then seeds the four per-side values.
        if( buttonStyleRes!=0 ){
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonPosition) ){
                position = ResourceCompat.getIntAttr(activity, buttonStyleRes, R.attr.toktvButtonPosition, (int)defPosition);
            }
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonMargin) ){
                margin = Math.round(ResourceCompat.getDimensionAttr(activity, buttonStyleRes, R.attr.toktvButtonMargin, margin));
            }
        }
        float defMarginLeft = margin;
        int marginLeft = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginLeft, defMarginLeft));
        float defMarginTop = margin;
        int marginTop = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginTop, defMarginTop));
        float defMarginRight = margin;
        int marginRight = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginRight, defMarginRight));
        float defMarginBottom = margin;
        int marginBottom = Math.round(ResourceCompat.getDimensionAttr(activity, R.style.TokTv_Button, R.attr.toktvButtonMarginBottom, defMarginBottom));

        if( buttonStyleRes!=0 ){
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginLeft) ){
                marginLeft = Math.round(ResourceCompat.getDimensionAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginLeft,
                        marginLeft));
            }
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginTop) ){
                marginTop = Math.round(ResourceCompat.getDimensionAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginTop,
                        marginTop));
            }
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginRight) ){
                marginRight = Math.round(ResourceCompat.getDimensionAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginRight,
                        marginRight));
            }
            if( ResourceCompat.hasAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginBottom) ){
                marginBottom = Math.round(ResourceCompat.getDimensionAttr(activity, buttonStyleRes, R.attr.toktvButtonMarginBottom,
                        marginBottom));
            }
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int h = position & 0x000000ff;
        int v = (position & 0x0000ff00) >> 8;

        // Forced position entries override only when greater than zero, while forced margins below
        // override when zero or more.
        int[] defpos = TokTv.getButtonForcedPosition();
        if( defpos[0]>0 ) h = defpos[0];
        if( defpos[1]>0 ) v = defpos[1];

        // Values 1 and 3 pin to an edge; 2 and any other value centre on that axis.
        switch( h ){
            case 1:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 3:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 2:
            default:
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
        }

        switch( v ){
            case 1:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 3:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 2:
            default:
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
        }

        int[] defmarg = TokTv.getButtonForcedMargins();
        if( defmarg[0]>=0 ) marginLeft = defmarg[0];
        if( defmarg[1]>=0 ) marginTop = defmarg[1];
        if( defmarg[2]>=0 ) marginRight = defmarg[2];
        if( defmarg[3]>=0 ) marginBottom = defmarg[3];

        // Margins are applied as padding on the placeholder, so computeButtonBounds adds the left
        // and top padding to reach the visible button's origin.
        btn.setPadding(marginLeft, marginTop, marginRight, marginBottom);
        btn.setLayoutParams(layoutParams);
    }

    /**
     * Order matters: the ad area sits on the panel's top edge and the button may sit on the ad
     * area's, so each step reads the bounds computed before it.
     */
    final void updateBounds() {
        computePanelBounds();
        computeAdAreaBounds();
        computeButtonBounds();
    }

    /**
     * A closed panel starts at the bottom edge, fully off-screen; an open one ends at the bottom.
     * Example: screen height 1000 and panel height 400 give originY 1000 when closed and 600 when
     * open.
     */
    private void computePanelBounds() {
        float width = panel.getWidth();
        float height = panel.getHeight();
        float originY = !panelOpen ? screenBounds.height : screenBounds.height - height;
        panelBounds = new Bounds(0, originY, width, height);
    }

    /**
     * The ad area sits directly above the panel whether open or closed. Example: panel at 600 and
     * ad height 150 give 450; with the panel closed at 1000 it is 850.
     */
    private void computeAdAreaBounds() {
        float width = adArea.getWidth();
        float height = adArea.getHeight();
        float originY = panelBounds.posY - height;
        adAreaBounds = new Bounds(0, originY, width, height);
    }

    /**
     * Three cases in priority order: above a shown banner, above the open panel, or on the
     * placeholder. Example with the panel open: scroller width 720 and button width 120 give x
     * 300; y is the panel top minus button height minus buttonMargin.
     */
    final void computeButtonBounds() {
        float width = button.getWidth();
        float height = button.getHeight();
        float originX, originY;

        if( bannerShown ){
            originX = (screenBounds.width - width) / 2;
            originY = adAreaBounds.posY - height - buttonMargin;
        } else if( panelOpen ) {
            originX = (scroller.getWidth() - width) / 2;
            originY = panelBounds.posY - height - buttonMargin;
        } else {
            originX = buttonPlaceholder.getX() + buttonPlaceholder.getPaddingLeft();
            originY = buttonPlaceholder.getY() + buttonPlaceholder.getPaddingTop();
        }

        buttonBounds = new Bounds(originX, originY, width, height);
    }

    /**
     * Positions are set directly, not animated; the overlay becomes visible only here, so nothing
     * shows at default positions before the first bounds exist.
     */
    final void applyBounds() {
        panel.setX(panelBounds.posX);
        panel.setY(panelBounds.posY);
        adArea.setX(adAreaBounds.posX);
        adArea.setY(adAreaBounds.posY);
        button.setX(buttonBounds.posX);
        button.setY(buttonBounds.posY);

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a mutual friend's picture over the button for five seconds when that friend comes
     * online, if the button is shown, no conference runs and the user is in the recent list.
     */
    private void showFriendBubble(User user) {
        if( !shouldShowButton() ) return;

        if( ConferenceManager.isInConference() ) return;

        if( !RecentManager.containsUser(user) ) return;

        long now = SystemClock.elapsedRealtime();

        if( nextPopupTime>now ) return;

        // The three-second window is taken before the remaining checks, so an attempt that then
        // stops on an existing bubble or missing picture still delays the next one.
        nextPopupTime = now + 3000;

        if( bubbleShown ) return;

        if( user.getPicturePath()==null ) return;

        // Decodes the full file at full size; a missing or unreadable file yields null and no
        // bubble.
        Bitmap pic = BitmapFactory.decodeFile(user.getPicturePath());

        if( pic==null ) return;

        bubbleShown = true;

        final View handle = button.findViewById(R.id.toktv_button_handle);

        final BorderedPictureView bubble = new BorderedPictureView(activity);
        AdHideTask task = new AdHideTask(handle, bubble);

        bubble.setPicture(pic);
        bubble.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.addView(bubble, lp);

        // Crossfades only when the button is already on screen; otherwise the swap is instant so
        // the button appears with the bubble in place.
        if( button.getVisibility()==View.VISIBLE ) {
            FadeIn.create(bubble).start();
            FadeOut.create(handle).start();
        } else {
            handle.setVisibility(View.INVISIBLE);
            bubble.setVisibility(View.VISIBLE);
        }

        // After five seconds AdHideTask fades the handle back, removes the bubble and clears
        // bubbleShown.
        postDelayed(task, 5000);

        if(attached) {
            SoundPlayer.playRaw(AppConfig.appContext, 1, R.raw.toktv_notify);
        }
    }

    // runs the action now, or queues it while another animation is running
    void runExclusive(Runnable runnable) {
        // The flag is checked and taken under the list's lock, but the action runs outside it. The
        // action then owns the lock until it calls releaseAnimationLock; if it never does, every
        // later action stays queued.
        synchronized ( pendingActions ){
            if( animating ){
                pendingActions.add(runnable);
                return;
            }

            animating = true;
        }

        runnable.run();
    }

    /**
     * Frees the lock first, then posts a bounds refresh and the next queued action, so any layout
     * change skipped while animating is applied once the animation is over.
     */
    private void releaseAnimationLock() {
        synchronized ( pendingActions ){
            animating = false;
        }

        post(new Runnable() {
            @Override
            public void run() {
                updateBounds();
                applyBounds();
                runNextPending();
            }
        });
    }

    /**
     * Takes the lock again before posting the oldest action, so no runExclusive call can start
     * between the post and its execution. onStart also calls this to resume work queued earlier.
     */
    private void runNextPending() {
        synchronized ( pendingActions ){
            if( !animating && pendingActions.size()>0 ){
                animating = true;
                post(pendingActions.remove(0));
            }
        }
    }

    final void onPanelShown() {
        carousel.resume();
        recentList.highlightMe();

        // The onboarding group-photo prompt is shown once and then marked, so later openings skip
        // it.
        OnboardingState state = OnboardingState.getInstance();
        if(state.shouldShowGroupPhotoPrompt()) {
            showGroupPhotoPreview(false, null, false);
            state.markGroupPhotoPromptShown();
        }
    }

    private void stopCarousel() {
        carousel.pause();
        recentList.unhighlightMe();
    }

    /**
     * Sets panelOpen before updateBounds so the targets are the open positions. MoveAnimation
     * takes offsets from current positions, and items already in place get no animation.
     */
    private void animateOpenPanel() {
        panelOpen = true;
        updateBadge();
        scroller.setTouchTraversable(false);
        scrollable.setClickable(true);
        updateBounds();

        final int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

        AnimationGroup group = new AnimationGroup();
        group.addAnimation(FadeIn.create(background)
                .setDuration(duration)
                .setInterpolator(new LinearInterpolator()));

        float deltaX = panelBounds.posX - panel.getX();
        float deltaY = panelBounds.posY - panel.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(panel, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator()));
        }

        deltaX = adAreaBounds.posX - adArea.getX();
        deltaY = adAreaBounds.posY - adArea.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(adArea, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator()));
        }

        deltaX = buttonBounds.posX - button.getX();
        deltaY = buttonBounds.posY - button.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(button, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator()));
        }

        // Order in the end listener: clear transitioning, refresh visibility, release the lock,
        // then show the permission dialog, start the carousel and log the visible sound, which
        // onSoundViewed ignored while the panel was closed.
        group.addEndListener(new AnimationGroup.EndListener() {
            @Override
            public void onEnd(AnimationGroup anim) {
                transitioning = false;
                updateVisibility();
                releaseAnimationLock();
                PermissionHelper.showPermissionDialog(activity);
                onPanelShown();
                TokTvAnalyticsHelper.trackScreenView(activity, "Social Panel");
                SoundManager.SoundInfo currentSound = carousel.getCurrentSound();
                if( currentSound!=null && currentSound.enabled && !StringUtils.isEmpty(currentSound.key) ){
                    AdLogger.log(activity, LogAdvertisingEvent.SOUND_VIEW, currentSound.key);
                }
            }
        });
        group.start();
    }

    /**
     * Mirrors animateOpenPanel with panelOpen cleared first, so the targets are the closed
     * positions and the badge may reappear.
     */
    private void animateClosePanel() {
        panelOpen = false;
        updateBadge();
        scroller.setTouchTraversable(true);
        scrollable.setClickable(false);
        updateBounds();

        final int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

        AnimationGroup group = new AnimationGroup();
        group.addAnimation(FadeOut.create(background)
                .setDuration(duration)
                .setInterpolator(new LinearInterpolator()));

        float deltaX = panelBounds.posX - panel.getX();
        float deltaY = panelBounds.posY - panel.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(panel, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator()));
        }

        deltaX = adAreaBounds.posX - adArea.getX();
        deltaY = adAreaBounds.posY - adArea.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(adArea, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator()));
        }

        deltaX = buttonBounds.posX - button.getX();
        deltaY = buttonBounds.posY - button.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(button, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator()));
        }

        group.addEndListener(new AnimationGroup.EndListener() {
            @Override
            public void onEnd(AnimationGroup anim) {
                transitioning = false;
                updateVisibility();
                releaseAnimationLock();
            }
        });
        group.start();
    }

    /**
     * The controls appear at once; only in portrait on a small screen with the panel open does the
     * taller panel need the slide in animatePanelsIn.
     */
    private void showCallControls() {
        callControls.setVisibility(View.VISIBLE);

        if( panelOpen && !landscape && !largeScreen ) {
            runExclusive(new Runnable() {
                @Override
                public void run() {
                    animatePanelsIn();
                }
            });
        }
    }

    /**
     * Moves panel, ad area and button to bounds computed with the call controls visible, using
     * linear timing; the lock is released when done.
     */
    private void animatePanelsIn() {
        updateBounds();

        final int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

        AnimationGroup group = new AnimationGroup();

        float deltaX = panelBounds.posX - panel.getX();
        float deltaY = panelBounds.posY - panel.getY();

        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(panel, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new LinearInterpolator()));
        }

        deltaX = adAreaBounds.posX - adArea.getX();
        deltaY = adAreaBounds.posY - adArea.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(adArea, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new LinearInterpolator()));
        }

        deltaX = buttonBounds.posX - button.getX();
        deltaY = buttonBounds.posY - button.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(button, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new LinearInterpolator()));
        }

        group.addEndListener(new AnimationGroup.EndListener() {
            @Override
            public void onEnd(AnimationGroup anim) {
                releaseAnimationLock();
            }
        });
        group.start();
    }

    /**
     * In portrait on a small screen with the panel open the controls leave through a slide;
     * otherwise they vanish at once.
     */
    private void hideCallControls() {
        if( panelOpen && !landscape && !largeScreen ){
            runExclusive(new Runnable() {
                @Override
                public void run() {
                    animatePanelsOut();
                }
            });
        } else {
            callControls.setVisibility(View.GONE);
        }
    }

    /**
     * Bounds are computed while the controls are still visible, so every item is pushed down by
     * their height on top of it. Example: controls 100 px high and panel already at its target
     * give deltaY 100; once they are gone, releaseAnimationLock recomputes bounds for the shorter
     * panel.
     */
    private void animatePanelsOut() {
        updateBounds();

        final int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
        float offset = callControls.getHeight();

        AnimationGroup group = new AnimationGroup();

        float deltaX = panelBounds.posX - panel.getX();
        float deltaY = panelBounds.posY - panel.getY() + offset;

        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(panel, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new LinearInterpolator()));
        }

        deltaX = adAreaBounds.posX - adArea.getX();
        deltaY = adAreaBounds.posY - adArea.getY() + offset;
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(adArea, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new LinearInterpolator()));
        }

        deltaX = buttonBounds.posX - button.getX();
        deltaY = buttonBounds.posY - button.getY() + offset;
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(button, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new LinearInterpolator()));
        }

        group.addEndListener(new AnimationGroup.EndListener() {
            @Override
            public void onEnd(AnimationGroup anim) {
                callControls.setVisibility(View.GONE);
                releaseAnimationLock();
            }
        });
        group.start();
    }

    /**
     * Does nothing when the ad area is already shown, including not running the callback;
     * otherwise the slide waits for the animation lock.
     */
    final void showAdArea(final Runnable callback) {
        if( bannerShown ) return;

        runExclusive(new Runnable() {
            @Override
            public void run() {
                animateShowAdArea(callback);
            }
        });
    }

    /**
     * Sets bannerShown before updateBounds so the button target is above the ad area, and stops
     * the welcome highlighter.
     */
    private void animateShowAdArea(final Runnable callback) {
        bannerShown = true;
        highlighter.stop();
        updateBounds();

        // slide the area in from the right edge
        adArea.setVisibility(View.VISIBLE);
        // Starts one overlay width to the right; adAreaBounds.posX is 0, so moving by minus the
        // width lands it at 0. Example: width 1080 slides from 1080 to 0.
        adArea.setX(getWidth());
        adArea.setY(adAreaBounds.posY);

        final int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

        AnimationGroup group = new AnimationGroup();
        group.addAnimation(new MoveAnimation(adArea, -getWidth(), 0)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator()));

        float deltaX = buttonBounds.posX - button.getX();
        float deltaY = buttonBounds.posY - button.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(button, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator()));
        }

        group.addEndListener(new AnimationGroup.EndListener() {
            @Override
            public void onEnd(AnimationGroup anim) {
                updateVisibility();
                releaseAnimationLock();
                if( callback!=null ) callback.run();
            }
        });
        group.start();
    }

    /**
     * When the button should not be shown there is nothing to animate: the flag is cleared and the
     * callback runs at once on the calling thread.
     */
    void hideAdArea(final Runnable callback) {
        if( !shouldShowButton() ){
            bannerShown = false;
            if( callback!=null ) callback.run();
            return;
        }

        if( !bannerShown ) return;

        runExclusive(new Runnable() {
            @Override
            public void run() {
                animateHideAdArea(callback);
            }
        });
    }

    /**
     * Clears bannerShown before updateBounds so the button target returns to the panel or
     * placeholder.
     */
    private void animateHideAdArea(final Runnable callback) {
        bannerShown = false;
        updateBounds();

        final int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

        // slide the area out to the left edge
        AnimationGroup group = new AnimationGroup();
        // Slides from 0 to minus the overlay width, off the left edge, the opposite side from
        // where it came in.
        group.addAnimation(new MoveAnimation(adArea, -getWidth(), 0)
                .setDuration(duration)
                .setInterpolator(new AccelerateInterpolator()));

        float deltaX = buttonBounds.posX - button.getX();
        float deltaY = buttonBounds.posY - button.getY();
        if(deltaX != 0 || deltaY != 0) {
            group.addAnimation(new MoveAnimation(button, deltaX, deltaY)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator()));
        }

        group.addEndListener(new AnimationGroup.EndListener() {
            @Override
            public void onEnd(AnimationGroup anim) {
                // Once off-screen the area is hidden and put back at its computed position, so the
                // next slide-in starts from known coordinates.
                updateVisibility();
                adArea.setVisibility(View.INVISIBLE);
                adArea.setX(adAreaBounds.posX);
                adArea.setY(adAreaBounds.posY);
                releaseAnimationLock();
                if( callback!=null ) callback.run();
            }
        });
        group.start();
    }

    /**
     * Retries every second while another popup is on screen. Loads the group photo scaled to the
     * preview width, drops it if none is available, then puts it in the ad area and slides that
     * in.
     */
    private void showGroupPhotoPreview(final boolean playSound, final String soundPath, final boolean vibrate) {
        if( popupPending ){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGroupPhotoPreview(playSound, soundPath, vibrate);
                }
            }, 1000);
            return;
        }

        popupPending = true;

        Bitmap preview = GroupPhotoManager.loadScaledBackground(activity,
                Math.round(getResources().getDimension(R.dimen.toktv_groupphoto_preview_width)));
        if( preview==null ){
            popupPending = false;
            return;
        }

        highlighter.stop();
        // Forces the button visible while the preview is up; the matching hide clears it.
        setButtonVisible(true);

        final View view = activity.getLayoutInflater().inflate(R.layout.toktv_overlay_groupphoto_preview, adArea, false);
        ((android.widget.ImageView) view.findViewById(R.id.toktv_groupphoto_preview_iv)).setImageBitmap(preview);

        final Runnable hideTask = new BitmapRecycleTask(this, view, preview);
        // Runs when the slide-in finishes: plays the given sound file or the default one and
        // vibrates only while attached, then schedules the hide after five seconds.
        final Runnable onShown = new Runnable() {
            @Override
            public void run() {
                if( attached ){
                    if( playSound ){
                        if( !StringUtils.isEmpty(soundPath) ){
                            SoundPlayer.playFile(activity, 1, soundPath);
                        } else {
                            SoundPlayer.playRaw(activity, 1, R.raw.toktv_newgpbg);
                        }
                    }
                    if( vibrate ){
                        VibrationHelper.vibrate(activity);
                    }
                }
                postDelayed(hideTask, 5000);
            }
        };

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TokTvAnalyticsHelper.trackEvent(activity, "User", "Social Button", "Tap", 2L);
                openSocialScreen();
                // A tap cancels the scheduled hide and hides at once, so the hide runs a single
                // time.
                removeCallbacks(hideTask);
                hideTask.run();
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        adArea.addView(view, lp);

        post(new Runnable() {
            @Override
            public void run() {
                showAdArea(onShown);
            }
        });
    }

    /**
     * Retries every second while another popup is on screen, then puts the banner image in the ad
     * area and slides it in; the bitmap is handed to the hide task built here.
     */
    void showBanner(final AdRequest ad, final Expirable.BannerAd banner, final Bitmap image) {
        if( popupPending ){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBanner(ad, banner, image);
                }
            }, 1000);
            return;
        }

        popupPending = true;
        highlighter.stop();
        setButtonVisible(true);

        final View view = LayoutInflater.from(activity).inflate(R.layout.toktv_ad_banner, adArea, false);
        ((android.widget.ImageView) view.findViewById(R.id.toktv_ad_iv)).setImageBitmap(image);

        final Runnable hideTask = new AdExitTask(this, view, image);
        final Runnable onShown = new AdImpressionTask(this, hideTask, banner, ad);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = banner.getDestinationUrl();
                if( !StringUtils.isEmpty(url) ){
                    // removeCallbacks returns true only when the hide was already scheduled, so it
                    // is reposted once; a tap before the impression task runs hides nothing here.
                    if( removeCallbacks(hideTask) ){
                        post(hideTask);
                    }
                    // In-app links go to LinkProcessor first; only an unhandled URL opens the web
                    // screen with analytics extras carrying the ad id.
                    if( !LinkProcessor.getInstance().handle(activity, url) ){
                        Intent intent = new Intent(activity, WebActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("analytics_category", "Advertising");
                        intent.putExtra("analytics_action_loaded", "PageLoaded");
                        intent.putExtra("analytics_action_failed", "PageFailed");
                        intent.putExtra("analytics_label", ad.getId());
                        IntentLauncher.startActivityWithOrientation(activity, intent);
                    }
                    TokTvAnalyticsHelper.trackEvent(activity, "Advertising", "Click", ad.getId(), false);
                    AdLogger.log(activity, LogAdvertisingEvent.BANNER_CLICK, ad.getId());
                }
            }
        });

        Resources resources = activity.getResources();
        RelativeLayout.LayoutParams lp;
        // In portrait on a small screen the banner spans the width; otherwise it takes the fixed
        // ad width.
        if( !landscape && !largeScreen ){
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            lp = new RelativeLayout.LayoutParams(Math.round(resources.getDimension(R.dimen.toktv_ad_width)), RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        adArea.addView(view, lp);

        post(new Runnable() {
            @Override
            public void run() {
                showAdArea(onShown);
            }
        });
    }

    /**
     * Retries every second while another popup is on screen, then hands the video to a new
     * VideoAdView; one close task serves both the click path and the load callback.
     */
    private void showInterstitial(final AdRequest ad, final Expirable.VideoAd content) {
        if( popupPending ){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInterstitial(ad, content);
                }
            }, 1000);
            return;
        }

        popupPending = true;
        interstitialView = new VideoAdView(getContext());
        Runnable closeTask = new AdRemoveTask(this);
        interstitialView.show(ad, content, new AdLoadCallback(this, content, new VideoAdTask(this, closeTask, ad), closeTask));
    }

    /**
     * Takes the first unexpired ad, dropping expired ones; an empty queue ends the call. The ad
     * leaves the queue right away, and while a popup is up showBanner and showInterstitial retry
     * it every second.
     */
    final void processAdQueue() {
        AdRequest ad;
        synchronized ( adQueue ){
            // skip ads that expired while waiting
            do {
                if( adQueue.size()==0 ) return;
                ad = adQueue.remove(0);
            } while( ad.isExpired() );
        }

        Resources resources = activity.getResources();
        int size;
        // Image size: the fixed ad width on large screens, otherwise the shorter display side.
        // Example: a 1080 x 1920 display gives 1080 x 1080.
        if( largeScreen ){
            size = Math.round(resources.getDimension(R.dimen.toktv_ad_width));
        } else {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            size = Math.min(point.x, point.y);
        }

        Expirable content = ad.getAd();
        // Banners load their image first and show from the load callback; videos go straight to
        // showInterstitial. Any other content type is dropped.
        if( content instanceof Expirable.BannerAd ){
            Expirable.BannerAd banner = (Expirable.BannerAd) content;
            ImageLoader.load(activity, banner.getImageUrl(), size, size, new BitmapLoadCallback(this, ad, banner));
        } else if( content instanceof Expirable.VideoAd ){
            showInterstitial(ad, (Expirable.VideoAd) content);
        }
    }

    private void onSoundViewed(SoundManager.SoundInfo entry) {
        // Sounds that are disabled or have no key are not logged, nor any selection made while the
        // panel is closed.
        if( panelOpen && entry!=null && entry.enabled && !StringUtils.isEmpty(entry.key) ){
            AdLogger.log(activity, LogAdvertisingEvent.SOUND_VIEW, entry.key);
        }
    }

    private void playSound(SoundManager.SoundInfo entry) {
        if( entry!=null && !StringUtils.isEmpty(entry.key) ){
            ConferenceManager.changeRoomState(entry.key, null);
            TokTvAnalyticsHelper.trackEvent(activity, "Social", "Play", entry.key, null);
        }
    }

    private void openSocialScreen() {
        PermissionHelper.requestCameraWithRationale(activity, new PhotoPermissionCallback(this));
    }

    /**
     * The count shows only outside history restore and only when positive, and the badge hides
     * while the panel is open. Pop animations play only when the shown state changes, and the text
     * is left as is when hidden.
     */
    private void updateBadge() {
        TextView badge = (TextView) button.findViewById(R.id.toktv_button_badge);
        boolean hasUnread;
        if( !connected && unreadCount>0 ){
            badge.setText(String.valueOf(unreadCount));
            hasUnread = true;
        } else {
            hasUnread = false;
        }

        boolean show = hasUnread && !panelOpen;
        if( badge.getVisibility()==View.VISIBLE ){
            if( !show ) PopOut.create(badge).start();
        } else if( show ){
            PopIn.create(badge).start();
        }
    }

    /**
     * Three states: registering while UIHelper reports a login in progress, registered with the
     * user when logged in, and not registered otherwise.
     */
    final void updateRegistrationStatus() {
        if( UIHelper.getInstance().isLoggingIn() ){
            recentList.setRegistration(RecentListBar.RegistrationStatus.REGISTERING, null);
        } else {
            User user = SessionManager.getCurrentUser();
            if( user!=null && SessionManager.isLoggedIn() ){
                recentList.setRegistration(RecentListBar.RegistrationStatus.REGISTERED, user);
            } else {
                recentList.setRegistration(RecentListBar.RegistrationStatus.NOT_REGISTERED, null);
            }
        }
    }

    /**
     * Called on every conference event, so it must be repeatable: controls change only on a state
     * change, and each user is both added and updated because an existing entry may need its new
     * status.
     */
    final void updateCallStatus() {
        if( ConferenceManager.isInConference() ){
            if( !callActive ){
                callActive = true;
                showCallControls();
                callControls.setKeepScreenOn(true);
            }

            boolean isCall = ConferenceManager.isOwner();
            recentList.setCall(isCall);

            if( ConferenceManager.isMicMuted() ){
                muteButton.setBackgroundResource(R.drawable.toktv_action_mic_muted_bg);
                muteButton.setTokTvColorFilter(ResourceCompat.getColorCompat(activity, R.color.toktv_action_mic_muted_fg));
                muteButton.setImageResource(R.drawable.toktv_action_mic_muted);
            } else {
                muteButton.setBackgroundResource(R.drawable.toktv_action_mic_bg);
                muteButton.setTokTvColorFilter(ResourceCompat.getColorCompat(activity, R.color.toktv_action_mic_fg));
                muteButton.setImageResource(R.drawable.toktv_action_mic);
            }

            // The video button appears once at least one participant is connected.
            if( ConferenceManager.getConnectedUsers().length>0 ){
                showVideoButton();
            } else {
                hideVideoButton();
            }

            // The owner sees every invited user as waiting or connected by matching against
            // connected users; others see only connected users.
            if( isCall ){
                for( User user : ConferenceManager.getInvitedUsers() ){
                    RecentListBar.UserStatus status = RecentListBar.UserStatus.WAITING;
                    for( User connectedUser : ConferenceManager.getConnectedUsers() ){
                        if( connectedUser.equals(user) ){
                            status = RecentListBar.UserStatus.CONNECTED;
                            break;
                        }
                    }
                    recentList.addInvite(user, status);
                    recentList.updateInviteStatus(user, status);
                }
            } else {
                for( User user : ConferenceManager.getConnectedUsers() ){
                    recentList.addInvite(user, RecentListBar.UserStatus.CONNECTED);
                    recentList.updateInviteStatus(user, RecentListBar.UserStatus.CONNECTED);
                }
            }

            // Opens the panel half a second later so the call is visible; requestOpenPanel returns
            // early if it is open by then.
            if( !panelOpen ){
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestOpenPanel();
                    }
                }, 500);
            }
        } else {
            recentList.clearCall();
            if( callActive ){
                callActive = false;
                hideCallControls();
                callControls.setKeepScreenOn(false);
            }
        }
    }

    private void showVideoButton() {
        if( AppConfig.videoSupported && videoButton.getVisibility()!=View.VISIBLE ){
            if( attached ){
                PopIn.create(videoButton).start();
            } else {
                videoButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideVideoButton() {
        if( videoButton.getVisibility()==View.VISIBLE ){
            videoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a call requested through the launch intent's extras. Each extra is removed once read,
     * so a later onStart does not start the same call again.
     */
    private void handleIntentAction() {
        Intent intent = activity.getIntent();
        if( "call".equals(intent.getStringExtra("toktv.action")) ){
            intent.removeExtra("toktv.action");

            // A single user extra takes precedence and is not checked for friend status; an
            // invalid id is logged and ends handling without a call.
            String jid = StringUtils.emptyToNull(StringUtils.trim(intent.getStringExtra("toktv.user")));
            if( jid!=null ){
                intent.removeExtra("toktv.user");
                User user = null;
                try {
                    user = UserManager.getUserFromJid(activity, jid);
                } catch( InvalidJidException e ){
                    Log.e(TAG, "invalid jid detected", e);
                }
                if( user!=null ){
                    startCall(new User[]{ user });
                }
                return;
            }

            String[] jids = intent.getStringArrayExtra("toktv.users");
            if( jids!=null && jids.length>0 ){
                intent.removeExtra("toktv.users");
                List<User> users = new ArrayList<>();
                for( String userJid : jids ){
                    User user;
                    try {
                        user = UserManager.getUserFromJid(activity, userJid);
                    } catch( InvalidJidException e ){
                        Log.e(TAG, "invalid jid detected", e);
                        continue;
                    }
                    // From a list only mutual friends are kept; if none remain, startCall still
                    // runs with an empty array.
                    if( user.getFriendStatus()==User.FriendStatus.BOTH ){
                        users.add(user);
                    }
                }
                startCall(users.toArray(new User[0]));
            }
        }
    }

    /**
     * Calls need talk support in AppConfig and microphone permission; the permission callback
     * receives the users.
     */
    private void startCall(User[] users) {
        if( !AppConfig.talkSupported ) return;

        PermissionHelper.requestMicrophoneWithRationale(activity, new AudioPermissionCallback(this, users));
    }

    /**
     * At most one dialog exists; failures while showing it are ignored and the reference is still
     * kept for hideProgressDialog.
     */
    private void showProgressDialog() {
        if( progressDialog==null ){
            progressDialog = new LoaderDialog(activity);
            try {
                progressDialog.show();
            } catch( Throwable ignored ){}
        }
    }

    /**
     * Clears the reference even when dismissing fails, so the next showProgressDialog creates a
     * new dialog.
     */
    private void hideProgressDialog() {
        if( progressDialog!=null ){
            try {
                if( progressDialog.isShowing() ){
                    progressDialog.dismiss();
                }
            } catch( Throwable ignored ){}
            progressDialog = null;
        }
    }

    // The friend-online bubble: added on start, removed on stop, so a stopped overlay shows none.
    private final UserManager.PresenceListener presenceListener = new UserManager.PresenceListener() {
        @Override
        public void onPresenceChanged(User user, boolean online) {
            // Only mutual friends coming online trigger the bubble.
            if( online && User.FriendStatus.BOTH.equals(user.getFriendStatus()) ){
                showFriendBubble(user);
            }
        }
    };

    /**
     * Registers every listener, then recomputes state in a posted runnable so it runs after the
     * host's start. Intent handling comes last, after call status and visibility are up to date.
     */
    public void onStart() {
        registrationManager.addListener(statusListener);
        registrationManager.attach(activity, true);
        UserManager.addPresenceListener(presenceListener);
        TokTvClient.getInstance().addOverlay(this);
        OnboardingState.getInstance().init(activity);
        SessionManager.addListener(userListener, false);
        AdsManager.getInstance().setListener(adsListener);
        ChatManager.addUnreadListener(activity, unreadListener, true);
        ConferenceManager.addListener(conferenceListener, false);
        GroupPhotoManager.addListener(groupPhotoListener);

        attached = true;
        suppressed = false;
        // True only when logged in and a history restore is running; ConnectionListener clears it
        // when the restore completes.
        connected = SessionManager.isLoggedIn() && ChatHistoryRestoreStatus.isRunning(activity);
        ChatHistoryRestoreStatus.addListener(connectionListener);

        post(new Runnable() {
            @Override
            public void run() {
                updateBadge();
                updateRegistrationStatus();
                updateCallStatus();
                updateVisibility();
                if( panelOpen ){
                    onPanelShown();
                }
                processAdQueue();
                runNextPending();
                handleIntentAction();
            }
        });
    }

    /**
     * Only unregisters and releases the interstitial; runnables already posted still run later
     * while attached is false.
     */
    public void onStop() {
        attached = false;

        if( interstitialView!=null ){
            interstitialView.release();
        }

        UserManager.removePresenceListener(presenceListener);
        ChatHistoryRestoreStatus.removeListener(connectionListener);
        ConferenceManager.removeListener(conferenceListener);
        ChatManager.removeUnreadListener(unreadListener);
        GroupPhotoManager.removeListener(groupPhotoListener);
        AdsManager.getInstance().removeListener(adsListener);
        SessionManager.removeListener(userListener);
        registrationManager.detach(activity);
        registrationManager.removeListener(statusListener);
        TokTvClient.getInstance().removeOverlay(this);
        OnboardingState.getInstance().recordCheckTime();
    }

    public void onDestroy() {}

    /**
     * Consumes back while the panel is open and idle: a highlighted entry in the recent bar is
     * collapsed first, otherwise the panel closes.
     */
    public boolean onBackPressed() {
        if( !animating && panelOpen ){
            if( !recentList.collapseHighlighted() ){
                requestClosePanel();
            }
            return true;
        }
        return false;
    }

    /**
     * Request 4201 is consumed without action and 4202 is passed to PermissionHelper; any other
     * code is left to the host.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode==4201 ){
            return true;
        }
        if( requestCode==4202 ){
            PermissionHelper.onPermissionActivityResult(resultCode, data);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {}

    /**
     * Has effect only while detached; onStart clears the flag again.
     */
    void suppress() {
        if( !attached ){
            suppressed = true;
            updateVisibility();
        }
    }

    void refreshMargins() {
        post(new Runnable() {
            @Override
            public void run() {
                applyOverlayMargins();
            }
        });
    }

    void refreshButtonPosition() {
        post(new LayoutCheckTask(this));
    }

    /**
     * Raises transitioning and refreshes visibility before queueing, so the button is shown before
     * the slide starts.
     */
    void requestOpenPanel() {
        if( panelOpen ) return;

        transitioning = true;
        updateVisibility();
        highlighter.stop();
        runExclusive(new Runnable() {
            @Override
            public void run() {
                animateOpenPanel();
            }
        });
    }

    /**
     * The carousel stops at once, before the close animation even gets the lock.
     */
    void requestClosePanel() {
        if( !panelOpen ) return;

        transitioning = true;
        updateVisibility();
        stopCarousel();
        runExclusive(new Runnable() {
            @Override
            public void run() {
                animateClosePanel();
            }
        });
    }

    void togglePanel() {
        if( panelOpen ){
            requestClosePanel();
        } else {
            requestOpenPanel();
        }
    }

    boolean isPanelOpen() {
        return panelOpen;
    }

    boolean isAttached() {
        return attached;
    }

    /**
     * Button and panel share one visibility; the closed panel is moved off-screen rather than
     * hidden. The ad area is shown only with a banner, and the welcome highlighter runs only while
     * idle, attached and closed.
     */
    void updateVisibility() {
        boolean show = shouldShowButton();
        if( show && button.getVisibility()!=View.VISIBLE ){
            TokTvAnalyticsHelper.trackScreenView(activity, "Social Button");
        }

        setViewVisible(button, show);
        setViewVisible(panel, show);
        setViewVisible(adArea, show && bannerShown);
        requestLayout();

        if( show && attached && !panelOpen && !bannerShown && OnboardingState.getInstance().shouldShowWelcome() ){
            highlighter.start();
        } else {
            highlighter.stop();
        }
    }

    /**
     * Fades only when attached and the state actually changes; otherwise it sets the state
     * directly. Hidden means INVISIBLE, so layout sizes used by the Bounds stay valid.
     */
    void setViewVisible(View view, boolean show) {
        boolean visible = view.getVisibility()==View.VISIBLE;
        if( attached && visible!=show ){
            if( show ){
                FadeIn.create(view).start();
            } else {
                FadeOut.create(view).start();
            }
        } else {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs directly on the main thread and posts through mainHandler from any other thread.
     */
    protected void showProgress() {
        if( Thread.currentThread()==Looper.getMainLooper().getThread() ){
            showProgressDialog();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }
    }

    protected void hideProgress() {
        if( Thread.currentThread()==Looper.getMainLooper().getThread() ){
            hideProgressDialog();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                }
            });
        }
    }

    private class LayoutChangeListener implements OnLayoutChangeListener {
        private final Resources resources;

        public LayoutChangeListener(Resources resources) {
            this.resources = resources;
        }

        /**
         * Ignores zero sizes and unchanged sizes. While an animation holds the lock the refresh is
         * skipped, because releaseAnimationLock recomputes and applies the bounds with the new
         * screenBounds.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            Bounds scrollableBounds = new Bounds(0, 0, right - left, bottom - top);

            if (scrollableBounds.width > 0
                    && scrollableBounds.height > 0
                    && (scrollableBounds.width != screenBounds.width
                    || scrollableBounds.height != screenBounds.height)) {
                screenBounds = scrollableBounds;

                if (!animating) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateBounds();
                            applyBounds();
                        }
                    });
                }
            }
        }
    }

    private class EndCallClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Hangs up the conference; success needs no UI work here because
            // ConferenceListener.onEnded refreshes the call state.
            ConferenceManager.endConference(activity, ConferenceManager.EndConferenceReason.HANGUP,
                    new ConferenceManager.EndConferenceCallback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "unable to complete end conference operation", e);
                }
            });
        }
    }

    /**
     * Reverses a friend bubble: fades the handle back in and the bubble out, then removes the
     * bubble and clears bubbleShown so another may appear.
     */
    private class AdHideTask implements Runnable {
        private View handle;
        private View bubble;

        public AdHideTask(View handle, View bubble) {
            this.handle = handle;
            this.bubble = bubble;
        }

        @Override
        public void run() {
            AnimationGroup group = new AnimationGroup();
            group.addAnimation(FadeIn.create(handle));
            group.addAnimation(FadeOut.create(bubble));
            group.addEndListener(new AnimationGroup.EndListener() {
                @Override
                public void onEnd(AnimationGroup anim) {
                    button.removeView(bubble);
                    bubbleShown = false;
                }
            });
            group.start();
        }
    }

    private class GroupPhotoHideTask implements Runnable {
        private final View view;
        private final Bitmap preview;

        public GroupPhotoHideTask(View view, Bitmap preview) {
            this.view = view;
            this.preview = preview;
        }

        /**
         * Slides the ad area out, then removes the preview view and recycles its bitmap, which
         * must not be drawn after this, clears popupPending and drops the forced button
         * visibility.
         */
        @Override
        public void run() {
            hideAdArea(new Runnable() {
                @Override
                public void run() {
                    adArea.removeView(view);
                    preview.recycle();
                    popupPending = false;
                    setButtonVisible(false);
                }
            });
        }
    }

    private class BannerHideTask implements Runnable {
        private final View view;
        private final Bitmap image;

        public BannerHideTask(View view, Bitmap image) {
            this.view = view;
            this.image = image;
        }

        /**
         * Same as the group-photo hide, plus processAdQueue at the end so the next queued ad can
         * show.
         */
        @Override
        public void run() {
            hideAdArea(new Runnable() {
                @Override
                public void run() {
                    adArea.removeView(view);
                    image.recycle();
                    popupPending = false;
                    setButtonVisible(false);
                    processAdQueue();
                }
            });
        }
    }

    private class BannerShownTask implements Runnable {
        private final Runnable hideTask;
        private final AdRequest ad;

        public BannerShownTask(Runnable hideTask, AdRequest ad) {
            this.hideTask = hideTask;
            this.ad = ad;
        }

        /**
         * Records a view when the banner finishes sliding in and schedules its hide five seconds
         * later.
         */
        @Override
        public void run() {
            TokTvAnalyticsHelper.trackEvent(activity, "Advertising", "View", ad.getId(), false);
            postDelayed(hideTask, 5000);
        }
    }

    private class BannerImageCallback implements ImageLoader.Callback {
        private final AdRequest ad;
        private final Expirable.BannerAd banner;

        public BannerImageCallback(AdRequest ad, Expirable.BannerAd banner) {
            this.ad = ad;
            this.banner = banner;
        }

        /**
         * Image callbacks are posted to the UI thread; a failed load skips to the next queued ad.
         */
        @Override
        public void onLoaded(final Bitmap bitmap) {
            post(new Runnable() {
                @Override
                public void run() {
                    showBanner(ad, banner, bitmap);
                }
            });
        }

        @Override
        public void onFailed() {
            post(new Runnable() {
                @Override
                public void run() {
                    processAdQueue();
                }
            });
        }
    }

    private class InterstitialCloseTask implements Runnable {
        @Override
        public void run() {
            // Clears the popup state and moves to the next queued ad once the interstitial closes.
            interstitialView = null;
            popupPending = false;
            processAdQueue();
        }
    }

    private class InterstitialClickTask implements Runnable {
        private final Runnable closeTask;
        private final AdRequest ad;

        public InterstitialClickTask(Runnable closeTask, AdRequest ad) {
            this.closeTask = closeTask;
            this.ad = ad;
        }

        /**
         * Records the click, then closes the interstitial through the shared close task, so the
         * next ad follows.
         */
        @Override
        public void run() {
            TokTvAnalyticsHelper.trackEvent(activity, "Advertising", "Click", ad.getId(), false);
            AdLogger.log(activity, LogAdvertisingEvent.BANNER_CLICK, ad.getId());
            closeTask.run();
        }
    }

    private class InterstitialListener {
        private final Runnable clickTask;
        private final Runnable closeTask;

        public InterstitialListener(Runnable clickTask, Runnable closeTask) {
            this.clickTask = clickTask;
            this.closeTask = closeTask;
        }

        public void onClicked() {
            clickTask.run();
        }

        public void onClosed() {
            closeTask.run();
        }
    }

    private class GroupPhotoPermissionListener implements PermissionHelper.PermissionCallback {
        @Override
        public void onGranted() {
            ConferenceManager.requestGroupPhoto(activity, null);
        }

        @Override
        public void onDenied() {
            Toast.makeText(activity, R.string.toktv_permission_camera_missing, Toast.LENGTH_LONG).show();
        }
    }

    private class CallPermissionListener implements PermissionHelper.PermissionCallback {
        private final User[] users;

        public CallPermissionListener(User[] users) {
            this.users = users;
        }

        /**
         * Shows the progress dialog for the whole start and hides it on success or failure;
         * failures also show a generic error toast.
         */
        @Override
        public void onGranted() {
            showProgress();
            ConferenceManager.startConference(activity, users, new ConferenceManager.StartConferenceCallback() {
                @Override
                public void onSuccess() {
                    hideProgress();
                }

                @Override
                public void onFailure(Exception e) {
                    hideProgress();
                    Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onDenied() {
            Toast.makeText(activity, R.string.toktv_permission_recordaudio_missing, Toast.LENGTH_LONG).show();
        }
    }

    private class ButtonPositionTask implements Runnable {
        @Override
        public void run() {
            // Repositions the placeholder, then waits one more post so the layout pass has run
            // before the button bounds read its new coordinates.
            positionButton(buttonPlaceholder);
            post(new Runnable() {
                @Override
                public void run() {
                    computeButtonBounds();
                    applyBounds();
                }
            });
        }
    }

    private class ConnectionListener implements ChatHistoryRestoreStatus.ProgressListener {
        @Override
        public void onProgress(float progress) {}

        /**
         * History restore finished, so unread counts now show. With unread messages and no forced
         * visibility, the timer keeps the button visible for the configured time. Example: 15
         * seconds posts the clear task after 15000 ms.
         */
        @Override
        public void onCompleted() {
            connected = false;
            updateBadge();
            if( unreadCount > 0 && !forceButtonVisibility && unreadTimeoutSeconds > 0 ) {
                unreadPending = true;

                if( unreadClearTask == null ) {
                    unreadClearTask = new Runnable() {
                        @Override
                        public void run() {
                            unreadPending = false;
                            updateVisibility();
                        }
                    };
                } else {
                    mainHandler.removeCallbacks(unreadClearTask);
                }
                mainHandler.postDelayed(unreadClearTask, unreadTimeoutSeconds * 1000L);
            }

            updateVisibility();
        }
    }

    private class UnreadListener implements ChatManager.UnreadListener {

        /**
         * Only an increase outside restore starts or restarts the timer. Example: 2 to 3 with a
         * 10-second timeout keeps the button visible for 10 seconds; 3 to 2 starts nothing, and
         * the badge and visibility refresh either way.
         */
        @Override
        public void onUnreadCountChanged(int count) {
            int previous = unreadCount;
            unreadCount = count;
            updateBadge();
            if( !connected && unreadCount > previous && !forceButtonVisibility && unreadTimeoutSeconds > 0 ) {
                unreadPending = true;

                if( unreadClearTask == null ) {
                    unreadClearTask = new Runnable() {
                        @Override
                        public void run() {
                            unreadPending = false;
                            updateVisibility();
                        }
                    };
                } else {
                    mainHandler.removeCallbacks(unreadClearTask);
                }
                mainHandler.postDelayed(unreadClearTask, unreadTimeoutSeconds * 1000L);
            }

            updateVisibility();
        }
    }

    private class UserListener implements SessionManager.SessionListener {
        @Override
        public void onUserChanged(User user) {
            updateRegistrationStatus();
            updateBadge();
            updateVisibility();
        }

        /**
         * Besides the refresh, logging out closes the panel if it is open.
         */
        @Override
        public void onLoggedOut() {
            updateRegistrationStatus();
            updateBadge();
            updateVisibility();
            requestClosePanel();
        }
    }

    /**
     * A plain mutable rectangle of position and size in overlay coordinates; updateBounds builds
     * new instances rather than changing old ones.
     */
    class Bounds {
        float posX;
        float posY;
        float width;
        float height;

        Bounds(float posX, float posY, float width, float height) {
            this.posX = posX;
            this.posY = posY;
            this.width = width;
            this.height = height;
        }
    }

    class RecentListListener implements RecentListBar.Listener {
        final TokTvOverlay overlay = TokTvOverlay.this;

        /**
         * Records the action, shows a loader, and ends any conference before running the task
         * built from the dialog; that task runs whether ending the conference succeeds or fails.
         */
        @Override
        public void onChatsClicked() {
            TokTvAnalyticsHelper.trackEvent(activity, "User", "Logout", null, null);
            LoaderDialog dialog = new LoaderDialog(activity);
            dialog.show();
            final Runnable logout = new ProgressDismissTask(this, dialog);
            if( ConferenceManager.isInConference() ){
                ConferenceManager.endConference(AppConfig.appContext, ConferenceManager.EndConferenceReason.HANGUP,
                        new ConferenceManager.EndConferenceCallback() {
                    @Override
                    public void onSuccess() {
                        logout.run();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "unable to complete end conference operation", e);
                        logout.run();
                    }
                });
            } else {
                logout.run();
            }
        }

        /**
         * Opens the main screen on a given section with a back button, keeping the orientation
         * handling of IntentLauncher.
         */
        @Override
        public void onMeClicked() {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("showBack", true);
            intent.putExtra("section", "me");
            IntentLauncher.startActivityWithOrientation(activity, intent);
        }

        @Override
        public void onFriendsClicked() {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("showBack", true);
            intent.putExtra("section", "chats");
            IntentLauncher.startActivityWithOrientation(activity, intent);
        }

        @Override
        public void onLogout() {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("showBack", true);
            intent.putExtra("section", "friends");
            IntentLauncher.startActivityWithOrientation(activity, intent);
        }

        /**
         * Starts a call with the single user, through the same permission path as intent calls.
         */
        @Override
        public void onUserRemove(User user) {
            startCall(new User[]{ user });
        }

        @Override
        public void onInviteCancelled(User user) {
            // Removes the user from the conference with a progress dialog; failures show a generic
            // error toast.
            showProgress();
            ConferenceManager.kickUser(activity, user, new ConferenceManager.RemoveUserCallback() {
                @Override
                public void onSuccess() {
                    hideProgress();
                }

                @Override
                public void onFailure(Exception e) {
                    hideProgress();
                    Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onUserChat(User user) {
            ChatActivity.open(activity, user);
        }

        @Override
        public void onBadgeChanged(int chatId) {
            ChatActivity.openGroup(activity, chatId);
        }

        @Override
        public void onNameChanged(String id) {
            VFCActivity.start(activity, id);
        }

        private class LogoutTask implements Runnable {
            private final ProgressDialog dialog;

            public LogoutTask(ProgressDialog dialog) {
                this.dialog = dialog;
            }

            /**
             * Starts the logout without waiting for it, then dismisses the dialog, ignoring errors
             * from a dialog whose window is already gone.
             */
            @Override
            public void run() {
                SessionManager.logoutAsync(activity, null);
                try {
                    if( dialog.isShowing() ){
                        dialog.dismiss();
                    }
                } catch( Throwable ignored ){}
            }
        }
    }

    private class AdsListener implements AdsManager.AdListener {
        @Override
        public void onAdLoaded(final AdRequest ad) {
            // Moved to the UI thread; processAdQueue runs under the same lock it takes itself,
            // which Java allows because the lock is reentrant.
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized ( adQueue ){
                        adQueue.add(ad);
                        processAdQueue();
                    }
                }
            });
        }
    }

    private class GroupPhotoListener implements GroupPhotoManager.GroupPhotoListener {
        @Override
        public void onResult(boolean playSound, String soundPath, boolean vibrate) {
            // Every finished group photo tries to show its preview, waiting its turn behind other
            // popups.
            showGroupPhotoPreview(playSound, soundPath, vibrate);
        }
    }

    private class ConferenceListener extends ConferenceManager.ConferenceListenerAdapter {
        @Override
        public void onStarted(boolean isCall, User[] users) {
            updateCallStatus();
            updateVisibility();
        }

        @Override
        public void onEnded() {
            updateCallStatus();
            updateVisibility();
        }

        @Override
        public void onAdded(User user) {
            updateCallStatus();
        }

        @Override
        public void onRemoved(User user) {
            recentList.removeInvite(user);
        }

        @Override
        public void onAudioConnected(User user) {
            if( ConferenceManager.isOwner() ){
                recentList.updateInviteStatus(user, RecentListBar.UserStatus.CONNECTED);
            }
            updateCallStatus();
        }

        @Override
        public void onAudioDisconnected(User user) {
            if( ConferenceManager.isOwner() ){
                recentList.updateInviteStatus(user, RecentListBar.UserStatus.WAITING);
            }
            updateCallStatus();
        }
    }

    private class RegistrationListener extends UIHelper.StateListener {
        @Override
        public void onStart() {
            updateRegistrationStatus();
            updateBadge();
            updateVisibility();
        }

        @Override
        public void onFinish() {
            updateRegistrationStatus();
            updateBadge();
            updateVisibility();
        }

        @Override
        public void onFailure() {
            updateRegistrationStatus();
            updateBadge();
            updateVisibility();
        }
    }
}
