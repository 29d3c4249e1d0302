/*
 * Runs a three-step sign-in screen for a host app: a welcome screen with sign-in choices, an email
 * step that registers a new account, and a password step for an existing account. The int state
 * tracks the step and drives back navigation, while showWelcomeScreen, showEmailScreen and
 * showPasswordScreen change which views, buttons and keyboard actions are live. Registration and
 * login both end in completeLogin, which hands credentials to SessionManager with a
 * TPServiceLoginCallback that later calls back into this activity. Facebook login and the
 * privacy-policy screen run as child activities whose results come back through onActivityResult.
 * The outcome is reported through finishWithResult, which also broadcasts it on the caller's
 * topic.
 */
package tv.tok.ui.tpservices;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.TokTvAuthHandler;
import tv.tok.TokTvEnvironment;
import tv.tok.UIHelper;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.login.PrivacyPolicyLoginActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ColorUtils;
import tv.tok.util.DialogUtils;
import tv.tok.util.IntentLauncher;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.ResourceCompat;
import tv.tok.util.StringUtils;
import tv.tok.view.EditText;
import tv.tok.view.ImageView;
import tv.tok.view.TextView;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;

public class TPServiceLoginActivity
  extends BaseActivity
{
	/**
	 * Also used by TPServiceLoginCallback for its log lines.
	 */
	static final String TAG = AppConfig.logTag + ".TPServiceLoginActivity";
	
	/**
	 * Bound to the main looper, so the delayed focus and keyboard requests run on the UI thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Broadcast action read from the "topic" launch extra; when it is empty, finishWithResult
	 * skips the broadcast.
	 */
	private String topic;
	// 1 = welcome screen, 2 = email entry, 3 = password entry
	private int state;
	
	/**
	 * Welcome screen with the sign-in choices; loginScreen2 holds the email and password form and
	 * is cross-faded against it.
	 */
	private ViewGroup loginScreen1;
	private ViewGroup loginScreen2;
	/**
	 * Set to INVISIBLE in the email step and to GONE in the password step, where the password
	 * field takes its place.
	 */
	private View emailPlaceholder;
	
	private EditText emailAddressField;
	/**
	 * Package-visible so ClearPasswordClickListener, through TPServiceLoginCallback, can clear and
	 * refocus it.
	 */
	EditText passwordField;
	
	private TextView registerButton;
	private TextView loginButton;
	private TextView forgotPasswordButton;
	
	/**
	 * Registration result kept while the privacy-policy screen (request code 20) is open;
	 * onActivityResult passes it to completeLogin.
	 */
	private User pendingUser;
	private String pendingPassword;
	
	public TPServiceLoginActivity()
	{
		super(R.layout.toktv_activity_tpservicelogin);
	}
	
	/**
	 * The broadcast goes out only for a non-empty topic, with the code in the "result" extra. The
	 * activity result is set and the activity finishes in either case.
	 */
	void finishWithResult( int resultCode )
	{
		setResult(resultCode);
		if ( ! StringUtils.isEmpty(topic) )
		{
			Intent broadcastIntent = new Intent(topic)
				.putExtra("result", resultCode);
			
			sendBroadcast(broadcastIntent);
		}
		
		finish();
	}
	
	/**
	 * Back from the email step: the keyboard is hidden first, then the form fades out and the
	 * welcome screen fades in.
	 */
	private void showWelcomeScreen()
	{
		state = 1;
		KeyboardUtils.hideKeyboard(emailAddressField);
		FadeOut.create(loginScreen2).start();
		FadeIn.create(loginScreen1).start();
	}
	
	/**
	 * Entered from the welcome screen. The layout transition on loginScreen2 is cleared, so the
	 * visibility changes below apply at once while the two screens cross-fade. The email field is
	 * re-enabled, Done on it submits registration, and the password row and login controls are
	 * hidden.
	 */
	private void showEmailScreen()
	{
		state = 2;
		loginScreen2.setLayoutTransition(null);
		
		emailAddressField.setEnabled(true);
		emailAddressField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
		
		emailAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( android.widget.TextView v, int actionId, KeyEvent event )
			{
				registerWithEmail();
				
				return true;
			}
		});
		
		emailPlaceholder.setVisibility(View.INVISIBLE);
		passwordField.setVisibility(View.GONE);
		registerButton.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.INVISIBLE);
		forgotPasswordButton.setVisibility(View.INVISIBLE);
		
		FadeOut.create(loginScreen1).start();
		FadeIn.create(loginScreen2).start();
		
		// Focus and the keyboard are requested 300 ms later, after the fade has started.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				emailAddressField.requestFocus();
				KeyboardUtils.showKeyboard(emailAddressField);
			}
		}, 300);
	}
	
	/**
	 * Used when backing out of the password step, where the form is already showing. No cross-fade
	 * runs; instead a LayoutTransition on loginScreen2 animates the password row, placeholder and
	 * buttons as they swap back. Otherwise it sets the same state as showEmailScreen.
	 */
	private void showEmailScreenWithoutAnimation()
	{
		state = 2;
		loginScreen2.setLayoutTransition(new LayoutTransition());
		
		emailAddressField.setEnabled(true);
		emailAddressField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
		
		emailAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( android.widget.TextView v, int actionId, KeyEvent event )
			{
				registerWithEmail();
				
				return true;
			}
		});
		
		emailPlaceholder.setVisibility(View.INVISIBLE);
		passwordField.setVisibility(View.GONE);
		registerButton.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.INVISIBLE);
		forgotPasswordButton.setVisibility(View.INVISIBLE);
		
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				emailAddressField.requestFocus();
				KeyboardUtils.showKeyboard(emailAddressField);
			}
		}, 300);
	}
	
	/**
	 * Reached when registration reports a conflict for the address. The email field is locked so
	 * the typed address is kept. Done on the password field calls loginWithEmail, and the login
	 * and forgot-password buttons replace the register button, animated by the LayoutTransition.
	 */
	private void showPasswordScreen()
	{
		state = 3;
		loginScreen2.setLayoutTransition(new LayoutTransition());
		
		emailAddressField.setEnabled(false);
		emailAddressField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Cleared so the disabled email field no longer triggers registration.
		emailAddressField.setOnEditorActionListener(null);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( android.widget.TextView v, int actionId, KeyEvent event )
			{
				loginWithEmail();
				
				return true;
			}
		});
		
		emailPlaceholder.setVisibility(View.GONE);
		passwordField.setVisibility(View.VISIBLE);
		registerButton.setVisibility(View.INVISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		forgotPasswordButton.setVisibility(View.VISIBLE);
		
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				passwordField.requestFocus();
				KeyboardUtils.showKeyboard(passwordField);
			}
		}, 300);
	}
	
	private void startFacebookLogin()
	{
		Intent intent = new Intent(this, FacebookLoginActivity.class);
		// Request code 10; onActivityResult finishes with RESULT_OK only when this child returns
		// RESULT_OK.
		IntentLauncher.startActivityForResultWithOrientation(this, intent, 10);
	}
	
	/**
	 * Lets the host's TokTvAuthHandler run its own login. The listener is added before
	 * onLoginActionRequested, so UIHelper events raised during that call are not missed. It
	 * removes itself on finish or failure, and it is removed here at once when the handler
	 * declines. Returns false when the caller should fall back to the email screen.
	 */
	private boolean tryAuthHandlerLogin()
	{
		UIHelper.StateListener stateListener = new UIHelper.StateListener()
		{
			@Override
			public void onStart()
			{
				showProgressSafely();
			}
			
			@Override
			public void onFinish()
			{
				UIHelper.getInstance().removeListener(this);
				dismissProgressSafely();
				finishWithResult(Activity.RESULT_OK);
			}
			
			@Override
			public void onFailure()
			{
				UIHelper.getInstance().removeListener(this);
				dismissProgressSafely();
				showToast(R.string.toktv_toast_general_error);
			}
		};
		
		UIHelper.getInstance().addListener(stateListener);
		
		boolean handled = TokTv.getAuthHandler().onLoginActionRequested(this);
		if ( ! handled )
		{
			UIHelper.getInstance().removeListener(stateListener);
		}
		
		return handled;
	}
	
	/**
	 * Registers a new account for the trimmed address. On success, the reply's jid and password go
	 * to the privacy-policy screen first when the toktv_privacy_policy flag is set; otherwise they
	 * go straight to completeLogin. The progress indicator stays up across that hand-off. On a
	 * conflict, the code switches to the password step instead of reporting a general error.
	 */
	private void registerWithEmail()
	{
		String emailAddress = emailAddressField.getText().toString().trim();
		
		if ( ! StringUtils.isValidEmail(emailAddress) )
		{
			// Nothing is sent for an invalid address; the user is returned to the field.
			showToast(R.string.toktv_login_toast_invalid_email);
			emailAddressField.requestFocus();
			KeyboardUtils.showKeyboard(emailAddressField);
			return;
		}
		
		showProgressSafely();
		
		TokTvClient.getInstance().registerEmail(emailAddress, null, null, new TokTvClient.Callback<RegistrationEmailResult, RegistrationEmailException>()
		{
			@Override
			public void onSuccess( RegistrationEmailResult result )
			{
				KeyboardUtils.hideKeyboard(emailAddressField);
				
				try
				{
					User user = UserManager.getUserFromJid(TPServiceLoginActivity.this, result.getJid());
					String password = result.getPassword();
					
					// The value 1 marks a successful registration; onError tracks the same event
					// with 0.
					TokTvAnalyticsHelper.trackEvent(TPServiceLoginActivity.this,
													"User",
													"Registration",
													"Email",
													1L);
					
					if ( getResources().getBoolean(R.bool.toktv_privacy_policy) )
					{
						pendingUser = user;
						pendingPassword = password;
						Intent intent = new Intent(TPServiceLoginActivity.this, PrivacyPolicyLoginActivity.class);
						IntentLauncher.startActivityForResultWithOrientation(TPServiceLoginActivity.this, intent, 20);
					}
					else
					{
						completeLogin(user, password, true, null);
					}
				}
				catch ( Exception e )
				{
					Log.e(TAG, "unable to handle success email registration response", e);
					// Any error while handling the reply goes through onError, so progress is
					// dismissed and an error is shown.
					onError(new RegistrationEmailException("unable to handle success email registration response", e));
				}
			}
			
			@Override
			public void onError( RegistrationEmailException error )
			{
				dismissProgressSafely();
				
				if ( error != null && error.isConflict() )
				{
					showToast(R.string.toktv_login_alert_registration_msg_conflict);
					showPasswordScreen();
				}
				else
				{
					Log.e(TAG, "unable to register with email", error);
					
					TokTvAnalyticsHelper.trackEvent(TPServiceLoginActivity.this,
													"User",
													"Registration",
													"Email",
													0L);
					showToast(R.string.toktv_toast_general_error);
				}
			}
		});
	}
	
	/**
	 * Signs in an existing account. The address is trimmed and lowercased, then turned into a User
	 * by nickname. Each failed check shows a toast and returns focus to the bad field without
	 * contacting the server.
	 */
	private void loginWithEmail()
	{
		String emailAddress = emailAddressField.getText().toString().trim().toLowerCase();
		String passwordString = passwordField.getText().toString();
		
		if ( ! StringUtils.isValidEmail(emailAddress) )
		{
			showToast(R.string.toktv_login_toast_invalid_email);
			emailAddressField.requestFocus();
			KeyboardUtils.showKeyboard(emailAddressField);
			return;
		}
		
		if ( ! StringUtils.isValidPassword(passwordString) )
		{
			showToast(R.string.toktv_login_toast_missing_password);
			passwordField.requestFocus();
			KeyboardUtils.showKeyboard(passwordField);
			return;
		}
		
		KeyboardUtils.hideKeyboard(passwordField);
		
		User user = UserManager.getUserFromNickname(this, emailAddress);
		completeLogin(user, passwordString, false, null);
	}
	
	/**
	 * Shared end point of registration and login. The progress indicator is shown here even if it
	 * is already visible. TPServiceLoginCallback dismisses it and then either finishes the
	 * activity or reports the error. privacy is null except after the privacy-policy screen.
	 */
	private void completeLogin( final User user, final String password, final boolean emailRegistration, String privacy )
	{
		showProgressSafely();
		
		SessionManager.login(this, new Credentials(user.getUsername(), password, null, emailRegistration, true), new TPServiceLoginCallback(this, user, emailRegistration, privacy));
	}
	
	/**
	 * An invalid address returns silently, with no toast. The analytics event is tracked as soon
	 * as the request is sent, before either outcome arrives, and the reply is shown in an alert
	 * dialog.
	 */
	private void requestPasswordReset()
	{
		String emailAddress = emailAddressField.getText().toString().trim().toLowerCase();
		if ( ! StringUtils.isValidEmail(emailAddress) )
		{
			return;
		}
		
		showProgressSafely();
		
		TokTvClient.getInstance().resetPassword(UserManager.getUserFromNickname(this, emailAddress), new TokTvClient.Callback<Void, Exception>()
		{
			@Override
			public void onSuccess( Void result )
			{
				dismissProgressSafely();
				DialogUtils.createAlertDialog(TPServiceLoginActivity.this, R.string.toktv_login_alert_password_reset_title, R.string.toktv_login_alert_password_reset_success).show();
			}
			
			@Override
			public void onError( Exception error )
			{
				dismissProgressSafely();
				DialogUtils.createAlertDialog(TPServiceLoginActivity.this, R.string.toktv_login_alert_password_reset_title, R.string.toktv_login_alert_password_reset_failure).show();
			}
		});
		
		TokTvAnalyticsHelper.trackEvent(this, "User", "Recover Password", null, null);
	}
	
	/**
	 * Package-visible for TPServiceLoginCallback; always shows a long toast.
	 */
	final void showToast( int messageRes )
	{
		Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		// When isRecreating() is true, all of the setup below is skipped.
		if ( isRecreating() )
		{
			return;
		}
		
		// A fresh launch always starts at the welcome step.
		state = 1;
		Intent intent = getIntent();
		topic = intent.getStringExtra("topic");
		
		// Theme style used for the colors, images and text below; each color falls back to a
		// library default when the style does not define it.
		int style = intent.getIntExtra("style", R.style.TokTv_TPServiceLogin_View);
		
		int foregroundColor = ResourceCompat.getColorAttr(this, style, R.attr.toktvTPServiceLoginForegroundColor, ResourceCompat.getColorCompat(this, R.color.toktv_tpservicelogin_def_fg));
		int backgroundColor = ResourceCompat.getColorAttr(this, style, R.attr.toktvTPServiceLoginBackgroundColor, ResourceCompat.getColorCompat(this, R.color.toktv_tpservicelogin_def_bg));
		int backActionColor = ResourceCompat.getColorAttr(this, style, R.attr.toktvTPServiceLoginBackActionColor, ResourceCompat.getColorCompat(this, R.color.toktv_tpservicelogin_def_fg));
		
		Drawable backgroundImage = ResourceCompat.getDrawableAttr(this, style, R.attr.toktvTPServiceLoginBackgroundImage);
		Drawable logoImage = ResourceCompat.getDrawableAttr(this, style, R.attr.toktvTPServiceLoginLogoImage);
		
		String welcomeMessage = ResourceCompat.getStringAttr(this, style, R.attr.toktvTPServiceLoginWelcomeMessage);
		
		int buttonBgColor = ResourceCompat.getColorAttr(this, style, R.attr.toktvTPServiceLoginButtonBackgroundColor, ResourceCompat.getColorCompat(this, R.color.toktv_theme_color));
		int buttonFgColor = ResourceCompat.getColorAttr(this, style, R.attr.toktvTPServiceLoginButtonForegroundColor, ResourceCompat.getColorCompat(this, R.color.toktv_theme_color_over));
		
		// Two separate copies of the button background, each tinted with a multiply filter: the
		// normal one with the button color, the pressed one with that color lightened by 0.2.
		Drawable backgroundNormal = ResourceCompat.getDrawableCompat(this, R.drawable.toktv_tpservicelogin_button_bg);
		backgroundNormal.setColorFilter(new PorterDuffColorFilter(buttonBgColor, PorterDuff.Mode.MULTIPLY));
		
		Drawable backgroundPressed = ResourceCompat.getDrawableCompat(this, R.drawable.toktv_tpservicelogin_button_bg);
		backgroundPressed.setColorFilter(new PorterDuffColorFilter(ColorUtils.lighten(buttonBgColor, 0.2f), PorterDuff.Mode.MULTIPLY));
		
		// The empty state set matches any state, so it is added last; StateListDrawable uses the
		// first matching entry, which lets pressed or selected win.
		StateListDrawable backgroundSelector = new StateListDrawable();
		backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
		backgroundSelector.addState(new int[]{android.R.attr.state_selected}, backgroundPressed);
		backgroundSelector.addState(new int[0], backgroundNormal);
		
		View root = findViewById(R.id.toktv_root);
		
		loginScreen1 = (ViewGroup) findViewById(R.id.toktv_login_screen1);
		loginScreen2 = (ViewGroup) findViewById(R.id.toktv_login_screen2);
		
		ImageView backButton = (ImageView) findViewById(R.id.toktv_back);
		
		ImageView bgImage = (ImageView) findViewById(R.id.toktv_background);
		ImageView welcomeLogoImage = (ImageView) findViewById(R.id.toktv_welcome_logo);
		TextView welcomeMessageText = (TextView) findViewById(R.id.toktv_welcome_message);
		TextView registerActionButton = (TextView) findViewById(R.id.toktv_action_register);
		TextView registerFacebookActionButton = (TextView) findViewById(R.id.toktv_action_register_facebook);
		TextView registerEmailActionButton = (TextView) findViewById(R.id.toktv_action_register_email);
		
		ImageView emailLogoImage = (ImageView) findViewById(R.id.toktv_email_logo);
		emailPlaceholder = findViewById(R.id.toktv_email_placeholder);
		emailAddressField = (EditText) findViewById(R.id.toktv_email_address);
		passwordField = (EditText) findViewById(R.id.toktv_email_password);
		
		registerButton = (TextView) findViewById(R.id.toktv_email_register);
		loginButton = (TextView) findViewById(R.id.toktv_email_login);
		forgotPasswordButton = (TextView) findViewById(R.id.toktv_email_forgot_password);
		
		root.setBackgroundColor(backgroundColor);
		backButton.setTokTvColorFilter(backActionColor);
		
		// Missing images hide their views; one logo is shared by the welcome and email screens.
		if ( backgroundImage != null )
		{
			bgImage.setImageDrawable(backgroundImage);
		}
		else
		{
			bgImage.setVisibility(View.GONE);
		}
		
		if ( logoImage != null )
		{
			welcomeLogoImage.setImageDrawable(logoImage);
			emailLogoImage.setImageDrawable(logoImage);
		}
		else
		{
			welcomeLogoImage.setVisibility(View.GONE);
			emailLogoImage.setVisibility(View.GONE);
		}
		
		if ( welcomeMessage != null )
		{
			welcomeMessageText.setText(welcomeMessage);
		}
		else
		{
			welcomeMessageText.setText(R.string.toktv_tpservicelogin_def_message);
		}
		
		welcomeMessageText.setTextColor(foregroundColor);
		registerActionButton.setBackground(backgroundSelector);
		registerActionButton.setTextColor(buttonFgColor);
		registerEmailActionButton.setTextColor(foregroundColor);
		
		registerButton.setBackground(backgroundSelector);
		loginButton.setBackground(backgroundSelector);
		forgotPasswordButton.setTextColor(foregroundColor);
		
		// Prefill the email field with the last username that logged in on this environment
		String lastEmail = AppConfig.getGlobalPreferences(this).getString("lastLoginUsername." + TokTvEnvironment.getInstance(this).getEnvironmentId(), null);
		// The key matches the one TPServiceLoginCallback writes after a successful login.
		if ( ! StringUtils.isEmpty(lastEmail) )
		{
			emailAddressField.setText(lastEmail);
		}
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				onBackPressed();
			}
		});
		
		// Captured once here and reused by the click listener below.
		final TokTvAuthHandler authHandler = TokTv.getAuthHandler();
		
		registerActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// With an auth handler, the handler gets the first chance and the email step is
				// the fallback; without one, the button goes straight to the email step.
				if ( authHandler == null || ! tryAuthHandlerLogin() )
				{
					showEmailScreen();
				}
			}
		});
		
		registerFacebookActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				startFacebookLogin();
			}
		});
		
		registerEmailActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				showEmailScreen();
			}
		});
		
		// Picks the sign-in buttons. With an auth handler there is one generic button. Otherwise,
		// when Facebook is enabled, the Facebook button is offered, with email beside it if signup
		// is allowed; INVISIBLE keeps its space when it is not. Otherwise the generic button leads
		// to email, or no button shows when email signup is off.
		if ( authHandler != null )
		{
			registerActionButton.setVisibility(View.VISIBLE);
			registerFacebookActionButton.setVisibility(View.GONE);
			registerEmailActionButton.setVisibility(View.GONE);
		}
		else if ( AppConfig.facebookEnabled )
		{
			registerActionButton.setVisibility(View.GONE);
			registerFacebookActionButton.setVisibility(View.VISIBLE);
			
			if ( TokTv.isEmailSignupAllowed() )
			{
				registerEmailActionButton.setVisibility(View.VISIBLE);
			}
			else
			{
				registerEmailActionButton.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if ( TokTv.isEmailSignupAllowed() )
			{
				registerActionButton.setVisibility(View.VISIBLE);
				registerFacebookActionButton.setVisibility(View.GONE);
				registerEmailActionButton.setVisibility(View.GONE);
			}
			else
			{
				registerActionButton.setVisibility(View.GONE);
				registerFacebookActionButton.setVisibility(View.GONE);
				registerEmailActionButton.setVisibility(View.GONE);
			}
		}
		
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				registerWithEmail();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				loginWithEmail();
			}
		});
		
		forgotPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				requestPasswordReset();
			}
		});
	}
	
	/**
	 * Steps back one screen at a time: from password to email without the cross-fade, from email
	 * to welcome, and from the welcome screen it cancels.
	 */
	@Override
	public void onBackPressed()
	{
		if ( state == 3 )
		{
			showEmailScreenWithoutAnimation();
		}
		else if ( state == 2 )
		{
			showWelcomeScreen();
		}
		else
		{
			finishWithResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	/**
	 * Code 10 is the Facebook login and code 20 the privacy-policy screen. A non-OK Facebook
	 * result is ignored and the user stays here. For the privacy screen, only RESULT_OK with a
	 * pending registration continues the login, passing the "privacy" extra. Any other outcome
	 * just removes the progress indicator that registerWithEmail left up.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 10 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				finishWithResult(Activity.RESULT_OK);
			}
		}
		else if ( requestCode == 20 )
		{
			if ( resultCode == Activity.RESULT_OK && pendingUser != null && pendingPassword != null )
			{
				String privacy = data.getStringExtra("privacy");
				completeLogin(pendingUser, pendingPassword, true, privacy);
			}
			else
			{
				dismissProgressSafely();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
