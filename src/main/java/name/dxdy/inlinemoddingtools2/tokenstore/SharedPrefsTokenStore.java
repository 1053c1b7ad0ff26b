/*
 * Implements JRAW's TokenStore on the same shared preferences file that holds the app's settings.
 * Every key gets a tokenstore_ prefix so tokens can't clash with setting names.
 */
package name.dxdy.inlinemoddingtools2.tokenstore;

import android.content.Context;
import android.content.SharedPreferences;

import net.dean.jraw.auth.NoSuchTokenException;
import net.dean.jraw.auth.TokenStore;

/**
 * Keeps JRAW's tokens (the refresh token and the last user) in the app's shared preferences, so a
 * sign-in survives a restart.
 */
public class SharedPrefsTokenStore implements TokenStore {
    private final SharedPreferences prefs;

    public SharedPrefsTokenStore(Context context) {
        prefs = context.getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isStored(String key) {
        return prefs.contains("tokenstore_" + key);
    }

    @Override
    public String readToken(String key) throws NoSuchTokenException {
        String token = prefs.getString("tokenstore_" + key, null);
        // A missing key raises NoSuchTokenException instead of returning null.
        if (token == null) {
            throw new NoSuchTokenException("No token stored for " + key);
        }
        return token;
    }

    @Override
    public void writeToken(String key, String token) {
        // commit writes synchronously, so the token is on disk before writeToken returns.
        prefs.edit().putString("tokenstore_" + key, token).commit();
    }
}
