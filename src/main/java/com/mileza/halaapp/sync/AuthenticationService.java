/*
 * Bound service that builds an Authenticator when created and returns that authenticator's binder
 * to every client that binds.
 */
package com.mileza.halaapp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

    private Authenticator auth;

    @Override
    public void onCreate() {
        this.auth = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return auth.getIBinder();
    }

}
