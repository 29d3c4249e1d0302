/*
 * Builds a login prompt from the toktv_view_login layout. Its look depends on the section (Me,
 * Chats or Friends), read from attributes of the TokTv_Login_View style. Its buttons lead either
 * to an app-supplied TokTvAuthHandler or to the built-in Facebook and email login activities. init
 * does all inflation, theming and button setup once, from the constructor. While the view is
 * attached, registrationListener is registered with the UIHelper singleton and swaps a progress
 * bar with the rest of the content as a login starts, finishes or fails.
 */
package tv.tok.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAuthHandler;
import tv.tok.UIHelper;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ResourceCompat;

/**
 * A view that invites the user to log in.
 */
public class LoginView extends FrameLayout {

    /**
     * Shown only while a login is in progress, and always in the opposite visibility to
     * notRegisteringView.
     */
    private ProgressBar registeringView;
    /**
     * The normal prompt content, hidden while registeringView is shown.
     */
    private View notRegisteringView;

    /**
     * Receives login progress from UIHelper only between onAttachedToWindow and
     * onDetachedFromWindow. Both views it toggles are assigned in init, before it can be
     * registered.
     */
    private final UIHelper.StateListener registrationListener = new UIHelper.StateListener() {
        @Override
        public void onStart() {
            super.onStart();
            // Show Progress indicator
            registeringView.setVisibility(VISIBLE);
            notRegisteringView.setVisibility(INVISIBLE);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Hide Progress indicator
            registeringView.setVisibility(INVISIBLE);
            notRegisteringView.setVisibility(VISIBLE);
        }

        // A failed login leaves the view in the same state as a finished one.
        @Override
        public void onFailure() {
            super.onFailure();
            // Hide Progress indicator
            registeringView.setVisibility(INVISIBLE);
            notRegisteringView.setVisibility(VISIBLE);
        }
    };

    public LoginView(Context context) {
        super(context);
        init(context, null);
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Must run from every constructor, because the fields used by registrationListener and the
     * attach callbacks are assigned only here.
     */
    private void init(Context context, AttributeSet attrs) {
        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.toktv_view_login, this, true);

        // ME is default section
        int section = 1;
        // backgroundImage has no initializer, but every branch of the switch below assigns it.
        Drawable backgroundImage, image = null;
        // Boxed so that null can mean the theme leaves the attribute unset, in which case the
        // layout's own color is left untouched.
        Integer textColor, buttonBackgroundColor, buttonForegroundColor, loaderColor;
        String text;

        // Try to get the section from attributes
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TokTvStyleAttrs);
            // Falls back to 1, the Me section, when the view has no section attribute.
            section = styledAttrs.getInt(R.styleable.TokTvStyleAttrs_toktvSection, 1);
            styledAttrs.recycle();
        }

        // Any section value other than 2 or 3, including 1, takes the default Me branch. Each
        // branch reads the same set of attributes, each with its own suffix.
        switch (section) {
            default:    // Me
                backgroundImage = ResourceCompat.getDrawableAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewBackgroundImage_Me);
                image = ResourceCompat.getDrawableAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewForegroundImage_Me);
                // Each color is read only when hasAttr reports it. A theme that omits it yields
                // null rather than the fallback 0, which would be a fully transparent color.
                textColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewTextColor_Me) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewTextColor_Me, 0) : null;
                // Unlike the colors, a missing text falls back to a string resource for that
                // section.
                text = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewText_Me) ?
                        ResourceCompat.getStringAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewText_Me) :
                        context.getString(R.string.toktv_empty_anonymous_me);
                buttonBackgroundColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonBackgroundColor_Me) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonBackgroundColor_Me, 0) : null;
                buttonForegroundColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonForegroundColor_Me) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonForegroundColor_Me, 0) : null;
                loaderColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonLoaderColor_Me) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonLoaderColor_Me, 0) : null;
                break;

            case 2:     // Chats
                backgroundImage = ResourceCompat.getDrawableAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewBackgroundImage_Chats);
                image = ResourceCompat.getDrawableAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewForegroundImage_Chats);
                textColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewTextColor_Chats) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewTextColor_Chats, 0) : null;
                text = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewText_Chats) ?
                        ResourceCompat.getStringAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewText_Chats) :
                        context.getString(R.string.toktv_empty_anonymous_chats);
                buttonBackgroundColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonBackgroundColor_Chats) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonBackgroundColor_Chats, 0) : null;
                buttonForegroundColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonForegroundColor_Chats) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonForegroundColor_Chats, 0) : null;
                loaderColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonLoaderColor_Chats) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonLoaderColor_Chats, 0) : null;
                break;

            case 3:     // Friends
                backgroundImage = ResourceCompat.getDrawableAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewBackgroundImage_Friends);
                image = ResourceCompat.getDrawableAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewForegroundImage_Friends);
                textColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewTextColor_Friends) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewTextColor_Friends, 0) : null;
                text = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewText_Friends) ?
                        ResourceCompat.getStringAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewText_Friends) :
                        context.getString(R.string.toktv_empty_anonymous_friends);
                buttonBackgroundColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonBackgroundColor_Friends) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonBackgroundColor_Friends, 0) : null;
                buttonForegroundColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonForegroundColor_Friends) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonForegroundColor_Friends, 0) : null;
                loaderColor = ResourceCompat.hasAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonLoaderColor_Friends) ?
                        ResourceCompat.getColorAttr(context, R.style.TokTv_Login_View, R.attr.toktvLoginViewButtonLoaderColor_Friends, 0) : null;
                break;
        }

        // Find the background image view
        ImageView backgroundImageView = (ImageView)findViewById(R.id.toktv_login_background);
        // A missing image hides its view with GONE, so it takes no space in the layout.
        if (backgroundImage != null) {
            // Configure
            backgroundImageView.setImageDrawable(backgroundImage);
            ((AppCompatImageView) backgroundImageView).setVisibility(VISIBLE);
        } else {
            ((AppCompatImageView) backgroundImageView).setVisibility(GONE);
        }
        
        // Find the image view
        ImageView imageView = (ImageView)findViewById(R.id.toktv_login_image);
        if (image != null) {
            // Configure
            imageView.setImageDrawable(image);
            ((AppCompatImageView) imageView).setVisibility(VISIBLE);
        } else {
            ((AppCompatImageView) imageView).setVisibility(GONE);
        }

        // Configure text
        AppCompatTextView textView = (TextView)findViewById(R.id.toktv_login_text);
        if (text != null) {
            // A null text hides the text view entirely instead of leaving an empty line.
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(GONE);
        }

        // Configure buttons
        AppCompatTextView registerBtn = (TextView)findViewById(R.id.toktv_action_register);
        if (buttonBackgroundColor != null) {
            // newDrawable gives this button its own instance, so the color filter does not reach
            // other views built from the same background resource.
            Drawable d = registerBtn.getBackground().getConstantState().newDrawable();
            // SRC_IN keeps the shape and alpha of the background but replaces its colors with the
            // configured one.
            d.setColorFilter(buttonBackgroundColor, PorterDuff.Mode.SRC_IN);
            registerBtn.setBackground(d);
        }
        if (buttonForegroundColor != null) {
            // Only the generic register button takes the button foreground color.
            registerBtn.setTextColor(buttonForegroundColor);
        }
        View registerWithFacebookBtn = findViewById(R.id.toktv_action_register_facebook);
        AppCompatTextView registerWithEmailBtn = (TextView)findViewById(R.id.toktv_action_register_email);

        // Configure text colors if set
        if (textColor != null) {
            textView.setTextColor(textColor);
            // The email button shares the body text color rather than the button foreground color.
            registerWithEmailBtn.setTextColor(textColor);
        }

        // Final copy of context, captured by the click listeners below.
        final Context context1 = context;
        TokTvAuthHandler authHandler = TokTv.getAuthHandler();
        // An app-supplied handler gets a single generic button, and the Facebook and email buttons
        // are hidden.
        if (authHandler != null) {
            // Use auth handler
            final TokTvAuthHandler theHandler = authHandler;
            registerBtn.setVisibility(VISIBLE);
            registerWithFacebookBtn.setVisibility(GONE);
            registerWithEmailBtn.setVisibility(GONE);
            
            registerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A false return from onLoginActionRequested means the handler did not take
                    // the request, so the built-in email login opens instead.
                    if (!theHandler.onLoginActionRequested(context1)) {
                        // Not handled, use default activity
                        IntentLauncher.startActivityWithOrientation(context1, new Intent(context1, EmailLoginActivity.class));
                    }
                }
            });
        } else {
            // No auth handler - offer Facebook and/or email login
            if (AppConfig.facebookEnabled) {
                // The Facebook button is shown only when AppConfig.facebookEnabled is set.
                registerBtn.setVisibility(GONE);
                // With Facebook enabled, the generic button is hidden and this button opens
                // FacebookLoginActivity.
                registerWithFacebookBtn.setVisibility(VISIBLE);
                registerWithFacebookBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.startActivityWithOrientation(context1, new Intent(context1, FacebookLoginActivity.class));
                    }
                });

                // Also show email option if allowed
                if (TokTv.isEmailSignupAllowed()) {
                    // The email option appears beside Facebook only when
                    // TokTv.isEmailSignupAllowed returns true.
                    registerWithEmailBtn.setVisibility(VISIBLE);
                    registerWithEmailBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentLauncher.startActivityWithOrientation(context1, new Intent(context1, EmailLoginActivity.class));
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the email button's space in the layout.
                    registerWithEmailBtn.setVisibility(INVISIBLE);
                }
            } else if (TokTv.isEmailSignupAllowed()) {
                // Show email-only button
                registerBtn.setVisibility(VISIBLE);
                // Email only: the generic button is reused to open EmailLoginActivity, and the
                // dedicated buttons are hidden.
                registerWithFacebookBtn.setVisibility(GONE);
                registerWithEmailBtn.setVisibility(GONE);
                registerBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.startActivityWithOrientation(context1, new Intent(context1, EmailLoginActivity.class));
                    }
                });
            } else {
                // Hide all
                registerBtn.setVisibility(GONE);
                // No login method is available, so every login button is hidden.
                registerWithFacebookBtn.setVisibility(GONE);
                registerWithEmailBtn.setVisibility(GONE);
            }
        }

        // Find out the registering view
        registeringView = (ProgressBar)findViewById(R.id.toktv_registering_view);
        if (loaderColor != null) {
            // Tints the indeterminate spinner drawable with the configured loader color.
            registeringView.getIndeterminateDrawable().setColorFilter(loaderColor, PorterDuff.Mode.SRC_IN);
        }
        // Both registeringView and notRegisteringView must be found here, because the attach
        // callbacks and the listener toggle them without null checks.
        notRegisteringView = findViewById(R.id.toktv_notregistering_view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Subscribe to registration events
        UIHelper uiHelper = UIHelper.getInstance();
        uiHelper.addListener(registrationListener);
        // Syncs with the current login state on attach, because a login that started while the
        // view was detached sent an onStart that this listener never received.
        if (uiHelper.isLoggingIn()) {
            // Show Progress indicator
            registeringView.setVisibility(VISIBLE);
            notRegisteringView.setVisibility(INVISIBLE);
        } else {
            // Hide Progress indicator
            registeringView.setVisibility(INVISIBLE);
            notRegisteringView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener keeps the UIHelper singleton from holding this view and updating
        // it after it leaves the window.
        super.onDetachedFromWindow();

        // Unsubscribe from registration events
        UIHelper.getInstance().removeListener(registrationListener);
    }
}
