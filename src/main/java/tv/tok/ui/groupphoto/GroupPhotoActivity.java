/*
 * Chains the camera screen, image composition and upload. onCreate checks the extras and starts
 * the shooter, and onActivityResult moves the work to a new thread. The outcome is posted back
 * through mainHandler, which dismisses progress and then either opens SummaryActivity or shows an
 * error. Both outcomes finish this activity, and the shot's file is deleted in every case.
 */
package tv.tok.ui.groupphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.ui.me.ShootPhotoActivity;
import tv.tok.util.BitmapUtils;
import tv.tok.util.IntentLauncher;
import tv.tok.util.MultipartUploader;
import tv.tok.util.StringUtils;

/**
 * Takes the group photo: the camera screen shoots it, the current group photo background is laid
 * over it, and the result is uploaded with the photo "id" to "serverURL". The server's reply
 * gives the image_url and message_url that SummaryActivity receives, with the title and share
 * texts passed on.
 */
public class GroupPhotoActivity extends BaseActivity {
    private static final String TAG = AppConfig.logTag + ".GroupPhotoActivity";
    /**
     * These extras are copied unchanged from the launching intent to SummaryActivity; a missing
     * one is passed on as null.
     */
    private static final String[] PASSED_EXTRAS = {"title", "shareText_default", "shareText_facebook", "shareText_twitter",
            "shareText_instagram", "shareText_wechat"};

    private String id;
    private String serverUrl;

    public GroupPhotoActivity() {
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) return;
        id = getIntent().getStringExtra("id");
        serverUrl = getIntent().getStringExtra("serverURL");
        // Both extras are required, because the upload needs the url and its id field.
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(serverUrl)) {
            Log.e(TAG, "GroupPhotoActivity launched without id or serverURL");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A restored activity is already waiting for the camera result.
        if (savedInstanceState == null) {
            // Request code 1 is the only one onActivityResult handles itself.
            IntentLauncher.startActivityForResultWithOrientation(this, new Intent(this, ShootPhotoActivity.class), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        final String path = data != null ? data.getStringExtra("path") : null;
        // Cancelling the camera, or a result without a path, just closes the flow.
        if (resultCode != RESULT_OK || path == null) {
            finish();
            return;
        }
        // Rotation defaults to 0, meaning the photo is already upright.
        final int rotation = data.getIntExtra("rotation", 0);
        showProgressSafely();
        // Decoding, drawing and the network call run off the main thread, and all UI work comes
        // back through mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(path, rotation);
            }
        }).start();
    }

    private void upload(String path, int rotation) {
        try {
            Properties properties = new Properties();
            properties.setProperty("id", id);
            // The reply must be JSON with image_url, and a missing key throws into the error path;
            // message_url is optional and may be null.
            JSONObject reply = new JSONObject(MultipartUploader.upload(serverUrl, properties, "groupphoto.jpg", "image/jpeg", compose(path, rotation)));
            final Intent intent = new Intent(this, SummaryActivity.class);
            intent.putExtra("image_url", reply.getString("image_url"));
            intent.putExtra("message_url", reply.optString("message_url", null));
            for (String extra : PASSED_EXTRAS) {
                intent.putExtra(extra, getIntent().getStringExtra(extra));
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressSafely();
                    IntentLauncher.startActivityWithOrientation(GroupPhotoActivity.this, intent);
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "unable to upload group photo", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressSafely();
                    Toast.makeText(GroupPhotoActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } finally {
            //noinspection ResultOfMethodCallIgnored
            new File(path).delete();
        }
    }

    /**
     * The photo is decoded at up to about 1280 px, turned upright, and covered by the background,
     * stretched to the photo's size.
     */
    private byte[] compose(String path, int rotation) throws Exception {
        Bitmap photo = BitmapUtils.loadSampledBitmap(this, Uri.fromFile(new File(path)), 1280, 1280);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // A rotation such as 90 swaps width and height, so a 960 x 1280 shot becomes 1280 x
            // 960 before the background is sized to it.
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        }
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap background = GroupPhotoManager.loadScaledBackground(this, result.getWidth());
        // Without a background, the upright photo is uploaded as it is.
        if (background != null) {
            new Canvas(result).drawBitmap(background, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The result is encoded as JPEG, matching the image/jpeg part declared in upload.
        result.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
