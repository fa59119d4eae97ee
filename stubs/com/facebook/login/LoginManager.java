// Stand-in for the Facebook SDK's login (a sign-in service, not rebuilt here). Its login screen is
// not built: whoever plays it answers RESULT_OK with the user's id in the result data as the extra
// EXTRA_USER_ID, or RESULT_CANCELED; any other answer is an error. A login gives a token valid for
// sixty days.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_USER_ID = "user_id";
    public static final int REQUEST_CODE_LOGIN = 64206;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE_LOGIN, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
                if (resultCode == Activity.RESULT_OK && userId != null) {
                    AccessToken token = new AccessToken(userId, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("login failed, result code " + resultCode));
                }
                return true;
            }
        });
    }

    /**
     * Starts an activity for a made-up action with the permissions as an extra; the SDK opens its
     * own login activity or browser instead.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Clears only the current token; the SDK's logOut also clears the current authentication token
     * and profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
