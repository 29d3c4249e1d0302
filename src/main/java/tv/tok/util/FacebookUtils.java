/*
 * Facebook helpers: detecting the Facebook app, sharing text or a file through it, fetching the
 * token owner's profile with the Graph SDK, and downloading a profile picture in the background.
 * The asynchronous calls report only through ProfileCallback and PictureCallback, and a null
 * callback means the outcome is discarded. Sharing reports failure both through its boolean return
 * and through a toast.
 */
package tv.tok.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.R;

public class FacebookUtils {

  private static final String LOG_TAG = AppConfig.logTag + ".FacebookUtils";

  public static interface ProfileCallback {

    void onProfileFetched(String id, String firstName, String lastName, String email);
    void onProfileError(String errorMessage);

  }

  public static interface PictureCallback {

    void onPictureLoaded(Bitmap picture);
    void onPictureError(Exception e);

  }

  /**
   * getApplicationInfo throws when the package is absent, and any exception is read as not
   * installed.
   */
  public static boolean isFacebookInstalled(Context context) {
    final PackageManager pm = context.getPackageManager();
    boolean installed;
    try {
      pm.getApplicationInfo("com.facebook.katana", PackageManager.GET_META_DATA);
      installed = true;
    }
    catch (Exception e) {
      installed = false;
    }
    return installed;
  }

  /**
   * Returns false with a missing-app toast when no Facebook activity accepts ACTION_SEND for
   * mimeType. Returns false with a general error toast when building or launching the intent
   * throws.
   */
  public static boolean shareToFacebook(Context context, String message, File file, String mimeType) {
    Intent faceBookIntent = findFacebookShareIntent(context, mimeType);
    if (faceBookIntent == null) {
      Toast.makeText(context, R.string.toktv_facebook_missing_app, Toast.LENGTH_LONG).show();
      return false;
    }

    try {
      if (message != null) {
        // The same message fills both the text and the subject extras.
        faceBookIntent.putExtra(Intent.EXTRA_TEXT, message);
        faceBookIntent.putExtra(Intent.EXTRA_SUBJECT, message);
      }

      if (file != null) {
        // The file is attached as a stream URI built by AppConfig.getFileUri.
        faceBookIntent.putExtra(Intent.EXTRA_STREAM, AppConfig.getFileUri(context, file));
        faceBookIntent.setType(mimeType);
      }

      context.startActivity(Intent.createChooser(faceBookIntent,context.getString(R.string.toktv_share)));
      return true;
    }
    catch (Throwable t) {
      Log.e(LOG_TAG, "error launching facebook send intent", t);
    }

    Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    return false;
  }

  /**
   * Lists the activities that accept ACTION_SEND for mimeType and pins the intent to the first one
   * in the com.facebook.katana package. A null return means none matched.
   */
  private static Intent findFacebookShareIntent(Context context, String mimeType) {
    Intent mainIntent = new Intent(Intent.ACTION_SEND);
    mainIntent.setType(mimeType);
    final PackageManager pm = context.getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
    for(final ResolveInfo app : activities) {
      String packageName = app.activityInfo.packageName;
      if(packageName.equals("com.facebook.katana")) {
        mainIntent.setPackage(packageName);
        return mainIntent;
      }
    }
    return null;
  }

  /**
   * Asks only for first_name, last_name and email of the token's user and runs asynchronously, so
   * results arrive in onCompleted.
   */
  public static void fetchProfile(AccessToken accessToken, final ProfileCallback callback) {
    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

      @Override
      public void onCompleted(JSONObject object, GraphResponse response) {
        if (object != null) {
          if (callback != null) {
            String id = null;
            String firstName = null;
            String lastName = null;
            String email = null;
            try {
              // id, first_name and last_name are required; if any is missing, onProfileError is
              // called instead of onProfileFetched.
              id = object.getString("id");
              firstName = object.getString("first_name");
              lastName = object.getString("last_name");
              email = object.optString("email", null);
              if (email == null) {
                email = id + "@" + "facebook.com";
              }
            }
            catch (JSONException e) {
              Log.e(LOG_TAG, "invalid facebook graph api response", e);
              callback.onProfileError("invalid facebook response");
              return;
            }
            callback.onProfileFetched(id, firstName, lastName, email);
          }
        }
        else if (callback != null) {
          // A null object means the request failed. The SDK error message is forwarded, or null
          // when the response carries no error.
          FacebookRequestError error = response.getError();
          callback.onProfileError(error != null ? error.getErrorMessage() : null);
        }
      }

    });
    Bundle parameters = new Bundle();
    parameters.putString("fields", "first_name,last_name,email");
    request.setParameters(parameters);
    request.executeAsync();
  }

  @SuppressLint("StaticFieldLeak")
  public static void loadProfilePicture(final Context context, final String userId, final PictureCallback callback) {
    new AsyncTask<Void, Void, Bitmap>() {

      // Carries the background exception over to onPostExecute, which runs after doInBackground
      // finishes.
      private Exception error;

      @Override
      protected Bitmap doInBackground(Void... args) {
        // Width and height both come from the toktv_profile_picture_side integer resource, so the
        // requested picture is square.
        int pictureSide = context.getResources().getInteger(R.integer.toktv_profile_picture_side);
        Bitmap result = null;
        try {
          URL url = new URL("https://graph.facebook.com/" + userId + "/picture?width=" + pictureSide + "&height=" + pictureSide);
          InputStream stream = url.openConnection().getInputStream();
          result = BitmapFactory.decodeStream(stream);
        }
        catch (Exception e) {
          Log.e(LOG_TAG, e.getMessage(), e);
          error = e;
        }
        return result;
      }

      @Override
      protected void onPostExecute(Bitmap result) {
        if (callback != null) {
          if (result != null) {
            callback.onPictureLoaded(result);
          }
          else {
            // A null bitmap without an exception, as decodeStream returns for undecodable data, is
            // reported as a generic "cannot load bitmap" error.
            callback.onPictureError(error != null ? error : new Exception("cannot load bitmap"));
          }
        }
      }

    }.execute();
  }

}
