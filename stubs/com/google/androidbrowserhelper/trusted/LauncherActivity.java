/* Stand-in for the launcher library, which no registry serves. */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shortcut hands in its page.
        Uri url = getIntent().getData();
        try {
            // This stub reads the meta-data key DEFAULT_URL, while the library reads
            // android.support.customtabs.trusted.DEFAULT_URL.
            if (url == null) url = Uri.parse(getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData.getString("DEFAULT_URL"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        createTwaLauncher().launch(url);
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this);
    }
}
