/*
 * Initializes the SDK when the activity is created and makes the app wall its whole content view.
 * The params URL comes from the launching intent, so a runner can point the SDK at a server of its
 * choosing.
 */
package com.seldania.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.seldania.sdk.SeldaNia;
import com.seldania.sdk.StoreType;
import com.seldania.sdk.util.Debug;

/**
 * An app's activity that shows the app wall.
 */
public class ExampleActivity extends Activity {

    /** The params file URL, from the intent: the stand-in ad server on this machine. */
    public static final String EXTRA_PARAMS_URL = "paramsUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug debug = new Debug(false, true, false, false, true, true, false, Log.INFO)
                .setDebugUrls(getIntent().getStringExtra(EXTRA_PARAMS_URL), null, null, null, null, null);
        SeldaNia.initWithAppId("example-app", StoreType.GOOGLE_PLAY, this, debug);
        // getAppWall works only after initWithAppId; before it, SeldaNiaTest shows that it throws
        // IllegalStateException.
        setContentView(SeldaNia.getAppWall());
    }
}
