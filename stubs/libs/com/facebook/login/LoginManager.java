// Stand-in for the Facebook Android SDK (com.facebook.login): no Facebook session exists here, so log-out has nothing to end.
package com.facebook.login;

public class LoginManager {
    private static volatile LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void logOut() {
    }

    /** Nobody can log in to Facebook here: the login opens nothing and no result comes back. */
    public void logInWithReadPermissions(android.app.Activity activity, java.util.Collection<String> permissions) {
    }
}
