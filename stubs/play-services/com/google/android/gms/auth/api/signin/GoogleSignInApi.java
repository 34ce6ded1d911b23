package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google sign-in (play-services-auth is not served here). The sign-in Intent goes to
 * the account picker; its result Intent names the account (EXTRA_ID, EXTRA_NAME). Whoever it names
 * is signed in and remembered in the app's preferences for the silent sign-in; with no account
 * named, the sign-in fails. It makes up no account of its own.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "googleSignInAccountId";
    public static final String EXTRA_NAME = "googleSignInAccountName";
    private static final String STORE = "google_sign_in";

    private Context context;

    public Intent getSignInIntent(GoogleApiClient client) {
        context = client.getContext();
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) return new GoogleSignInResult(null);
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_NAME));
        if (context != null) {
            // Real sign-in keeps no copy in the app's preferences; silentSignIn here reads only
            // this copy.
            store(context).edit().putString("id", account.getId()).putString("name", account.getDisplayName()).apply();
        }
        return new GoogleSignInResult(account);
    }

    public GoogleSignInResult silentSignIn(GoogleApiClient client) {
        SharedPreferences store = store(client.getContext());
        String id = store.getString("id", null);
        return new GoogleSignInResult(id == null ? null : new GoogleSignInAccount(id, store.getString("name", null)));
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
