/* Stand-in for the launcher library, which no registry serves. */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

public class SharedPreferencesTokenStore implements TokenStore {
    private final SharedPreferences preferences;

    public SharedPreferencesTokenStore(Context context) {
        preferences = context.getSharedPreferences("trusted_web_activity", Context.MODE_PRIVATE);
    }

    @Override
    public void store(Token token) {
        preferences.edit().putString("token", Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
    }

    @Override
    public Token load() {
        String token = preferences.getString("token", null);
        return token == null ? null : Token.deserialize(Base64.decode(token, Base64.NO_WRAP));
    }
}
