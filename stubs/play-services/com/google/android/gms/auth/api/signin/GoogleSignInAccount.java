package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in (play-services-auth is not served here): a signed-in account. */
public class GoogleSignInAccount {
    private final String id;
    private final String displayName;

    GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
