// Stand-in for Google Play services' GoogleApiClient. It connects to the local Drive stand-in
// (com.google.android.gms.drive) for a "com.google" account that AccountManager holds on
// this device; any other account fails with ConnectionResult.INVALID_ACCOUNT, and no account
// at all with ConnectionResult.SIGN_IN_REQUIRED.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private String accountName;
        private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Drive is the only API here, so the API and its scopes need no record. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /** The first "com.google" account on the device is taken at connect time. */
        public Builder useDefaultAccount() {
            this.accountName = null;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final String requestedAccount;
    private final ArrayList<ConnectionCallbacks> callbacks;
    private final ArrayList<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String accountName;
    private volatile boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context.getApplicationContext();
        requestedAccount = builder.accountName;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /** The account connected to, or null when not connected. The Drive stand-in keeps one folder per account. */
    public String getAccountName() {
        return accountName;
    }

    private ConnectionResult findAccount() {
        accountName = null;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (requestedAccount == null) {
            if (accounts.length == 0) {
                return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, "No Google account on this device");
            }
            accountName = accounts[0].name;
            return new ConnectionResult(ConnectionResult.SUCCESS, null);
        }
        for (Account account : accounts) {
            if (account.name.equals(requestedAccount)) {
                accountName = account.name;
                return new ConnectionResult(ConnectionResult.SUCCESS, null);
            }
        }
        return new ConnectionResult(ConnectionResult.INVALID_ACCOUNT,
                "Google account " + requestedAccount + " is not on this device");
    }

    /** Connects on the main thread and reports to the registered callbacks. */
    public void connect() {
        if (connecting || isConnected()) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // disconnect() before this ran cancels the connect
                if (!connecting) {
                    return;
                }
                connecting = false;
                ConnectionResult result = findAccount();
                if (result.isSuccess()) {
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public ConnectionResult blockingConnect() {
        connecting = false;
        return findAccount();
    }

    public void disconnect() {
        connecting = false;
        accountName = null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return accountName != null;
    }
}
