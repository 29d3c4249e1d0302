/*
 * Minimal host application that wraps its base context with the SDK's and starts the SDK in
 * onCreate.
 */
package tv.tok.example;

import android.app.Application;
import android.content.Context;

import tv.tok.TokTv;

/** Example host application: starts the SDK, nothing else. */
public class ExampleApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TokTv.onAttachBaseContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TokTv.onApplicationCreate(this);
    }
}
