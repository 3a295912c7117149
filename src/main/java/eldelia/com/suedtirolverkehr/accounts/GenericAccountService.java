/*
 * Defines the identity of the app's one sync account and binds an Authenticator for its type.
 * GetAccount builds the account from ACCOUNT_NAME and ACCOUNT_TYPE, onCreate makes the
 * Authenticator, and onBind returns its binder. None of the Authenticator's methods yields
 * credentials: they return null or throw UnsupportedOperationException.
 */
package eldelia.com.suedtirolverkehr.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Holds the app's single sync account and hands the system an authenticator for it. The account
 * needs no password and no token; it only lets the sync manager run SyncAdapter.
 */
public class GenericAccountService extends Service {
    // Must equal android:accountType in xml/authenticator and xml/syncadapter
    public static final String ACCOUNT_TYPE = "eldelia.com.suedtirolverkehr";
    /**
     * Changing this name makes GetAccount describe a different account from one already added.
     */
    public static final String ACCOUNT_NAME = "Südtirol Verkehr";
    private Authenticator mAuthenticator;

    /**
     * Each call returns a new Account, but Account equality compares name and type, so every copy
     * refers to the same account.
     */
    public static Account GetAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        // Created once per service instance, before any bind.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The account manager talks to the Authenticator through this binder.
        return mAuthenticator.getIBinder();
    }

    /**
     * An inner, non-static class, so each instance belongs to the enclosing service.
     */
    public class Authenticator extends AbstractAccountAuthenticator {
        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
