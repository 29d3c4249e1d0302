/*
 * Requests one runtime permission named by the toktv.permission extra and reports the outcome to
 * the caller through the activity result. A missing extra returns RESULT_CANCELED at once, and an
 * already granted permission returns RESULT_OK without a prompt. Otherwise the system dialog is
 * shown and onRequestPermissionsResult sets the result. The result data echoes the permission
 * name, and back presses are ignored so the activity ends only with a result.
 */
package tv.tok;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public class TokTvPermissionActivity extends AppCompatActivity {

    private String requestedPermission;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TokTv.onAttachBaseContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate so the activity can appear over the lock
        // screen, wake the screen and keep it on while the prompt is shown.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);

        String permission = getIntent().getStringExtra("toktv.permission");
        if (permission == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            Intent data = new Intent();
            data.putExtra("toktv.permission", permission);
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        requestedPermission = permission;
        setContentView(R.layout.toktv_activity_permission);
        ActivityCompat.requestPermissions(this, new String[] { permission }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Intent data = new Intent();
        data.putExtra("toktv.permission", requestedPermission);

        // The request counts as granted only when the first answer is for the requested permission
        // and is PERMISSION_GRANTED. Empty arrays, as after an interrupted request, yield
        // RESULT_CANCELED.
        if (permissions.length != 0 && grantResults.length != 0 &&
                permissions[0].equals(requestedPermission) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // do not allow activity to be dismissed
    }
}
