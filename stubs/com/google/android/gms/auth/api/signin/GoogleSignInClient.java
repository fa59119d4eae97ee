// Stand-in for Google sign-in's client (a sign-in service, not rebuilt here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The stand-in's sign-in screen, which is not built: nothing runs it here. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Task.forResult(null);
    }

    /**
     * Only forgets the account here; the SDK also withdraws the app's access at Google.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.lastSignedInAccount = null;
        return Task.forResult(null);
    }
}
