// Stand-in for Firebase Auth (firebase-auth, not served): signs in, in memory, the account the stand-in Google sign-in returned; nobody is signed in at start.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the Google account the credential's ID token was issued for; an unknown token fails as an invalid credential. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = credential.getAccount();
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        // One Google account always maps to the same user id.
        String uid = UUID.nameUUIDFromBytes(("google:" + account.getId()).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(uid, account.getDisplayName(), account.getEmail(), account.getPhotoUrl());
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        currentUser = null;
    }
}
