/* Stand-in for the launcher library, which no registry serves. */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public class TwaLauncher {
    private final Context context;
    private final String providerPackage;
    private final int sessionId;
    private final TokenStore tokenStore;

    public TwaLauncher(Context context) {
        this(context, CustomTabsClient.getPackageName(context, null), 0, new SharedPreferencesTokenStore(context));
    }

    public TwaLauncher(Context context, String providerPackage, int sessionId, TokenStore tokenStore) {
        this.context = context;
        this.providerPackage = providerPackage;
        this.sessionId = sessionId;
        this.tokenStore = tokenStore;
    }

    public void launch(Uri url) {
        // With no provider, this stub opens a plain ACTION_VIEW intent, unlike the library, whose
        // default fallback opens a Custom Tab.
        if (providerPackage == null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, url));
            return;
        }
        Token token = Token.create(providerPackage, context.getPackageManager());
        if (token != null) tokenStore.store(token);
        // A pending session carries the id without a connection to the provider.
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setPendingSession(CustomTabsClient.newPendingSession(context, null, sessionId)).build();
        intent.intent.setPackage(providerPackage).putExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, true);
        intent.launchUrl(context, url);
    }
}
