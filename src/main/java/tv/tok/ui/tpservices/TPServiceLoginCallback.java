/*
 * Receives the outcome of SessionManager.login for TPServiceLoginActivity and turns it into UI on
 * that activity. On success it stores the username per environment, which the activity reads at
 * its next launch to prefill the email field; it may also log the privacy choice, then finishes
 * with RESULT_OK. Wrong credentials open a dialog whose only button clears the password field.
 * Other failures are logged and shown as a generic toast.
 */
package tv.tok.ui.tpservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ContextThemeWrapper;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTvEnvironment;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;

class TPServiceLoginCallback
	implements SessionManager.LoginCallback
{
	final TPServiceLoginActivity activity;
	final User user;
	final boolean isEmailRegistration;
	final String privacy;
	
	TPServiceLoginCallback( TPServiceLoginActivity activity, User user, boolean isEmailRegistration, String privacy )
	{
		this.activity = activity;
		this.user = user;
		this.isEmailRegistration = isEmailRegistration;
		this.privacy = privacy;
	}
	
	@Override
	public void onLoginSuccess()
	{
		SharedPreferences.Editor editor = AppConfig.getGlobalPreferences(activity).edit();
		editor.putString("lastLoginUsername." + TokTvEnvironment.getInstance(activity).getEnvironmentId(), user.getUsername());
		editor.apply();
		
		// Only registrations that went through the privacy-policy screen carry a privacy value.
		// The call is fire-and-forget: errors are only logged and do not hold up the finish.
		if ( isEmailRegistration && privacy != null )
		{
			TokTvClient.getInstance().logEmailRegistration(privacy, new TokTvClient.Callback<Void, Exception>()
			{
				@Override
				public void onSuccess( Void result )
				{
				}
				
				@Override
				public void onError( Exception error )
				{
					Log.e(TPServiceLoginActivity.TAG, "unable to log email registration", error);
				}
			});
		}
		
		activity.dismissProgressSafely();
		activity.finishWithResult(Activity.RESULT_OK);
	}
	
	@Override
	public void onWrongCredentials()
	{
		activity.dismissProgressSafely();
		
		ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.TokTv_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
		
		builder.setTitle(R.string.toktv_login_alert_login_failure_title);
		builder.setMessage(R.string.toktv_login_alert_login_failure_msg);
		
		builder.setPositiveButton(R.string.toktv_close, new ClearPasswordClickListener(this));
		// The dialog is not cancelable, so the Close button and its field reset are the only way
		// to dismiss it.
		builder.setCancelable(false);
		
		builder.show();
	}
	
	@Override
	public void onLoginFailure( Exception e )
	{
		activity.dismissProgressSafely();
		
		Log.e(TPServiceLoginActivity.TAG, "unable to login with user: " + user.getUsername(), e);
		
		activity.showToast(R.string.toktv_toast_general_error);
	}
}
