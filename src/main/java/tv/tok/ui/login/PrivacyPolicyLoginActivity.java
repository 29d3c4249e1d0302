/*
 * Shows a privacy policy screen whose three checkbox labels and body text come from a raw UTF-8
 * resource, and returns the user's consent to the starting activity. onCreate fills the views and
 * wires the accept button. Accepting with the first box ticked finishes with RESULT_OK and a
 * "privacy" extra built by updateOrientation. Back finishes with RESULT_CANCELED.
 */
package tv.tok.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.view.TextView;

/**
 * Login: Shows a login privacy policy screen.
 *
 */
public class PrivacyPolicyLoginActivity extends BaseActivity
{
	private static final String TAG = AppConfig.logTag + ".PPLoginActivity";

	private CheckBox mandatoryCheckBox;
	private CheckBox sharingCheckBox;
	private CheckBox marketingCheckBox;

	public PrivacyPolicyLoginActivity() {
		super(R.layout.toktv_activity_login_privacy_policy);
	}

	/**
	 * Always starts with "none", then adds "sharing" and "marketing" in that fixed order, joined
	 * by "|". For example, only marketing ticked gives "none|marketing".
	 */
	private String updateOrientation() {
		boolean sharing = sharingCheckBox.isChecked();
		boolean marketing = marketingCheckBox.isChecked();

		if (sharing && marketing) {
			return "none|sharing|marketing";
		} else if (sharing) {
			return "none|sharing";
		} else if (marketing) {
			return "none|marketing";
		} else {
			return "none";
		}
	}

	private void showProgressDialog() {
		Intent data = new Intent();
		data.putExtra("privacy", updateOrientation());
		setResult(RESULT_OK, data);
		finish();
	}

	private void dismissProgressDialog() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRecreating()) return;

		setTitleRes(R.string.toktv_login_privacy_title);
		setHomeUpEnabled(true);

		mandatoryCheckBox = (CheckBox) findViewById(R.id.toktv_privacypolicy_checkbox1);
		sharingCheckBox = (CheckBox) findViewById(R.id.toktv_privacypolicy_checkbox2);
		marketingCheckBox = (CheckBox) findViewById(R.id.toktv_privacypolicy_checkbox3);
		Button acceptButton = (Button) findViewById(R.id.toktv_privacypolicy_accept);
		TextView text = (TextView) findViewById(R.id.toktv_privacypolicy_text);

		String checkbox1 = null;
		String checkbox2 = null;
		String checkbox3 = null;
		String contents = null;
		BufferedReader buf = null;
		try {
			buf = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.toktv_privacy), "UTF-8"));
			// The first three lines are the checkbox labels. With fewer lines, readLine returns
			// null, trim throws, and the catch logs it, leaving later labels and the body null.
			checkbox1 = buf.readLine().trim();
			checkbox2 = buf.readLine().trim();
			checkbox3 = buf.readLine().trim();
			String line;
			StringBuilder builder = new StringBuilder();
			// The remaining lines are rejoined with CRLF, and the final trim drops the trailing
			// break, so lines "A" and "B" become "A\r\nB".
			while ((line = buf.readLine()) != null) {
				builder.append(line).append("\r\n");
			}
			contents = builder.toString().trim();
		} catch (Throwable e) {
			Log.e(TAG, "error loading privacy policy", e);
		} finally {
			IoUtils.closeQuietly(buf);
		}

		mandatoryCheckBox.setText(StringUtils.format(checkbox1));
		sharingCheckBox.setText(StringUtils.format(checkbox2));
		marketingCheckBox.setText(StringUtils.format(checkbox3));
		text.setText(contents);

		acceptButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only the first box gates acceptance; the other two only shape the
						// returned string.
						if (mandatoryCheckBox.isChecked()) {
							showProgressDialog();
						} else {
							Toast.makeText(AppConfig.appContext, R.string.toktv_login_privacy_toast_mandatory, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		dismissProgressDialog();
	}
}
