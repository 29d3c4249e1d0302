/*
 * Shows a group photo downloaded from a URL in the launching intent, with a grid of share buttons
 * and an optional gallery copy. onCreate reads the URLs and per-target share texts, builds the
 * button grid, shows a loader and starts an ImageDownloader thread. That thread fills tempFile and
 * bitmap, and ImageDisplayTask then shows the result on the UI thread. Sharing and gallery copies
 * all read tempFile, so they rely on the download having written it. onDestroy frees the bitmap,
 * deletes the temp file and may open a follow-up message page.
 */
package tv.tok.ui.groupphoto;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.TokTvMessageActivity;
import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.AndroidShare;
import tv.tok.util.FacebookUtils;
import tv.tok.util.GroupPhotoPrefs;
import tv.tok.util.InstagramShare;
import tv.tok.util.IntentLauncher;
import tv.tok.util.IoUtils;
import tv.tok.util.ServerClock;
import tv.tok.util.StringUtils;
import tv.tok.util.TwitterShare;
import tv.tok.util.WechatShare;

public class SummaryActivity extends BaseActivity {

	static final String TAG = AppConfig.logTag + ".SummaryActivity";
	/**
	 * When non-empty, opened in TokTvMessageActivity as this activity is destroyed.
	 */
	private String messageUrl;
	String imageUrl;
	private String title;
	/**
	 * Written by the download thread and read by ImageDisplayTask; null until a decode succeeds.
	 */
	Bitmap bitmap;
	ImageView imageView;
	/**
	 * Loader shown in onCreate and dismissed by ImageDisplayTask on both success and failure.
	 */
	ProgressDialog progressDialog2;
	View shareBar;

	/**
	 * Per-target share texts; each click handler adds a trailing space to a non-empty text before
	 * sharing.
	 */
	private String shareTextDefault;
	private String shareTextFacebook;
	private String shareTextTwitter;
	private String shareTextInstagram;
	private String shareTextWechat;

	/**
	 * Read from GroupPhotoPrefs in onCreate; when true and storage permission is held, the photo
	 * is copied to the gallery without asking.
	 */
	boolean canSaveToGallery;

	/**
	 * Downloaded JPEG used for display, every share target and gallery copies; deleted in
	 * onDestroy.
	 */
	File tempFile;

	public SummaryActivity() {
		super(R.layout.toktv_activity_group_photo_summary);
	}

	/**
	 * On grant, auto-save is turned on for later photos and this photo is saved at once; on
	 * denial, only a toast is shown.
	 */
	final void requestStoragePermission() {
		PermissionHelper.requestStorageWithRationale(this, new PermissionHelper.PermissionCallback() {
			@Override
			public void onGranted() {
				GroupPhotoPrefs.setAutoSaveEnabled(SummaryActivity.this, true);
				saveToGallery();
			}

			@Override
			public void onDenied() {
				Toast.makeText(SummaryActivity.this, R.string.toktv_permission_storage_missing, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Copies the temp file into the pictures directory under a server-clock millisecond name. It
	 * then asks the media scanner to index it as image/jpeg so gallery apps list it. A copy
	 * failure is printed and the scan is skipped.
	 */
	final void saveToGallery() {
		File outputFile = new File(AppConfig.getPicturesDir(true), ServerClock.currentTimeMillis() + ".jpg");
		try {
			IoUtils.copyFile(tempFile, outputFile);
		} catch(IOException ex) {
			ex.printStackTrace();
			return;
		}
		MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
	}

	@SuppressLint("InflateParams")
	private Button createFacebookButton() {
		// Inflated with a null parent; the grid supplies layout params when it adds the button.
		Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_facebook, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareText = shareTextFacebook;
				// For example, "Go team" becomes "Go team "; a null or empty text is passed as is.
				if(!StringUtils.isNullOrEmpty(shareText))
					shareText += " ";
				FacebookUtils.shareToFacebook(SummaryActivity.this, shareText, tempFile, "image/jpeg");
			}
		});
		return button;
	}

	@SuppressLint("InflateParams")
	private Button createTwitterButton() {
		Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_twitter, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareText = shareTextTwitter;
				if(!StringUtils.isNullOrEmpty(shareText))
					shareText += " ";
				TwitterShare.share(SummaryActivity.this, shareText, tempFile, "image/jpeg");
			}
		});
		return button;
	}

	@SuppressLint("InflateParams")
	private Button createInstagramButton() {
		Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_instagram, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareText = shareTextInstagram;
				if(!StringUtils.isNullOrEmpty(shareText))
					shareText += " ";
				InstagramShare.share(SummaryActivity.this, shareText, tempFile, "image/jpeg");
			}
		});
		return button;
	}

	@SuppressLint("InflateParams")
	private Button createWechatButton() {
		Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_wechat, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareText = shareTextWechat;
				if(!StringUtils.isNullOrEmpty(shareText))
					shareText += " ";
				WechatShare.share(SummaryActivity.this, shareText, tempFile, "image/jpeg");
			}
		});
		return button;
	}

	@SuppressLint("InflateParams")
	private Button createAndroidButton() {
		Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_android, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareText = shareTextDefault;
				if(!StringUtils.isNullOrEmpty(shareText))
					shareText += " ";
				AndroidShare.share(SummaryActivity.this, shareText, tempFile, "image/jpeg");
			}
		});
		return button;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the values come from the bundle written by onSaveInstanceState; on
		// first launch they come from intent extras under the same keys.
		if(savedInstanceState != null) {
			messageUrl = savedInstanceState.getString("message_url");
			imageUrl = savedInstanceState.getString("image_url");
			title = savedInstanceState.getString("title");
			shareTextDefault = savedInstanceState.getString("shareText_default");
			shareTextFacebook = savedInstanceState.getString("shareText_facebook");
			shareTextTwitter = savedInstanceState.getString("shareText_twitter");
			shareTextInstagram = savedInstanceState.getString("shareText_instagram");
			shareTextWechat = savedInstanceState.getString("shareText_wechat");
		} else {
			messageUrl = getIntent().getStringExtra("message_url");
			imageUrl = getIntent().getStringExtra("image_url");
			title = getIntent().getStringExtra("title");
			shareTextDefault = getIntent().getStringExtra("shareText_default");
			shareTextFacebook = getIntent().getStringExtra("shareText_facebook");
			shareTextTwitter = getIntent().getStringExtra("shareText_twitter");
			shareTextInstagram = getIntent().getStringExtra("shareText_instagram");
			shareTextWechat = getIntent().getStringExtra("shareText_wechat");
		}

		// When isRecreating() is true, the grid, loader and download are not set up here;
		// onDestroy uses the same check before cleaning up.
		if(isRecreating())
			return;

		canSaveToGallery = GroupPhotoPrefs.isAutoSaveEnabled(this);
		imageView = (ImageView) findViewById(R.id.toktv_groupphoto);
		shareBar = findViewById(R.id.toktv_sharebar);
		LinearLayout shareGrid = (LinearLayout) findViewById(R.id.toktv_sharegrid);
		// the number of share buttons per row depends on orientation and screen size
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The masked size class is compared with LARGE, so both large and xlarge screens count
		// here.
		boolean xlargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		int columns;
		// Landscape gives 6 columns on large screens and 4 otherwise; portrait gives 4 and 2.
		if(landscape) {
			if(xlargeScreen)
				columns = 6;
			else
				columns = 4;
		} else {
			if(xlargeScreen)
				columns = 4;
			else
				columns = 2;
		}
		List<Button> buttons = new ArrayList<>();
		if(FacebookUtils.isFacebookInstalled(this))
			buttons.add(createFacebookButton());
		if(TwitterShare.isInstalled(this))
			buttons.add(createTwitterButton());
		if(InstagramShare.isInstalled(this))
			buttons.add(createInstagramButton());
		if(WechatShare.isInstalled(this))
			buttons.add(createWechatButton());
		buttons.add(createAndroidButton());
		// Ceiling division: 5 buttons in 2 columns give 2 rows plus 1 for the remainder, so 3 rows
		// holding 2, 2 and 1.
		int rows = buttons.size() / columns;
		if(buttons.size() % columns > 0)
			rows++;
		int buttonMargin = Math.round(getResources().getDimension(R.dimen.toktv_sharebutton_margin));
		for(int idx=0; idx<rows; idx++) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// Buttons are taken from the front so the order above is kept; the size check ends a
			// short last row early.
			for(int idx2=0; idx2<columns && buttons.size() > 0; idx2++) {
				// Zero width with weight 1 splits each row evenly among its buttons.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0f;
				params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
				row.addView(buttons.remove(0), params);
			}
			shareGrid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		setTitleRes(R.string.toktv_group_photo_title);

		setHomeUpEnabled(true);

		progressDialog2 = new LoaderDialog(this);
		progressDialog2.show();
		bitmap = null;
		// Created before the thread starts because the downloader writes into this file; the name
		// uses a server-clock timestamp.
		tempFile = new File(AppConfig.getTempDir(this, true), ".toktvgptmp-" + ServerClock.currentTimeMillis() + ".jpg");
		// The download runs off the UI thread and posts back to it when done.
		Thread t1 = new Thread(new ImageDownloader(SummaryActivity.this));
		t1.start();

		// Keeps the screen awake only while a conference is active.
		if(ConferenceManager.isInConference())
			imageView.setKeepScreenOn(true);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only messageUrl is checked for null; the other keys are written even when null.
		if(null != messageUrl)
			outState.putString("message_url", messageUrl);
		outState.putString("image_url", imageUrl);
		outState.putString("title", title);
		outState.putString("shareText_default", shareTextDefault);
		outState.putString("shareText_facebook", shareTextFacebook);
		outState.putString("shareText_twitter", shareTextTwitter);
		outState.putString("shareText_instagram", shareTextInstagram);
		outState.putString("shareText_wechat", shareTextWechat);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Same check as in onCreate: cleanup and the follow-up message are skipped while
		// recreating.
		if(isRecreating())
			return;

		if(null != bitmap) {
			// Recycling frees the bitmap's pixel memory at once instead of waiting for collection.
			bitmap.recycle();
			bitmap = null;
		}
		if(null != tempFile) {
			tempFile.delete();
			tempFile = null;
		}
		// A non-empty messageUrl opens as a "url" message after cleanup.
		if(null != messageUrl && messageUrl.length() > 0) {
			Intent intent = new Intent(this, TokTvMessageActivity.class);
			intent.putExtra("type", "url");
			intent.putExtra("message", messageUrl);
			IntentLauncher.startActivityWithOrientation(this, intent);
		}
	}
}
