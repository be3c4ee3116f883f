// Stand-in for com.huawei.agconnect.auth.AGConnectAuth (AppGallery Connect auth, not served): phone accounts and
// verify codes live in memory; anonymous sign-in works; third-party credentials (WeChat) find no account.
package com.huawei.agconnect.auth;

import com.huawei.agconnect.core.service.auth.OnTokenListener;
import com.huawei.agconnect.core.service.auth.TokenSnapshot;
import com.huawei.hmf.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AGConnectAuth {
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();
    private static volatile String lastVerifyCode;

    /**
     * Accounts exist only in this process and vanish on restart, unlike the AppGallery Connect
     * service, which keeps them server-side; keys look like 86-5551234, country code then phone.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final List<OnTokenListener> tokenListeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private AGConnectUser currentUser;

    private static final class Account {
        final String uid;
        final String phone;
        String password;

        Account(String uid, String phone, String password) {
            this.uid = uid;
            this.phone = phone;
            this.password = password;
        }
    }

    private AGConnectAuth() {
    }

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The code most recently sent by requestVerifyCode: the stand-in's SMS inbox, for tests.
     */
    public static String getLastVerifyCode() {
        return lastVerifyCode;
    }

    private static String key(String countryCode, String phoneNumber) {
        return (countryCode == null ? "" : countryCode) + "-" + phoneNumber;
    }

    private static boolean isValidPhone(String phoneNumber) {
        return phoneNumber != null && phoneNumber.matches("\\d{5,15}");
    }

    private static boolean isWeakPassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 32) {
            return true;
        }
        int kinds = 0;
        if (password.matches(".*[0-9].*")) {
            kinds++;
        }
        if (password.matches(".*[a-z].*")) {
            kinds++;
        }
        if (password.matches(".*[A-Z].*")) {
            kinds++;
        }
        if (password.matches(".*[^0-9a-zA-Z].*")) {
            kinds++;
        }
        return kinds < 2;
    }

    /**
     * Sends no SMS, unlike the service: the six-digit code is stored under action and phone,
     * replacing any earlier one, and copied to lastVerifyCode.
     */
    synchronized void issueVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings)
            throws AGCAuthException {
        if (!isValidPhone(phoneNumber)) {
            throw new AGCAuthException("invalid phone number", AGCAuthException.INVALID_PHONE);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(settings.getAction() + ":" + key(countryCode, phoneNumber), code);
        lastVerifyCode = code;
    }

    private boolean takeVerifyCode(int action, String countryCode, String phoneNumber, String code) {
        String k = action + ":" + key(countryCode, phoneNumber);
        String expected = verifyCodes.get(k);
        if (expected == null || !expected.equals(code)) {
            return false;
        }
        verifyCodes.remove(k);
        return true;
    }

    /**
     * The returned Task is already complete, unlike the SDK's, which completes after a server
     * round trip; checks run as phone, duplicate, password strength, then code, so a weak password
     * leaves the code unspent.
     */
    public Task<SignInResult> createUser(PhoneUser user) {
        Task<SignInResult> task = new Task<>();
        AGConnectUser signedIn;
        synchronized (this) {
            String k = key(user.countryCode, user.phoneNumber);
            if (!isValidPhone(user.phoneNumber)) {
                task.setException(new AGCAuthException("invalid phone number", AGCAuthException.INVALID_PHONE));
                return task;
            }
            if (accounts.containsKey(k)) {
                task.setException(new AGCAuthException("account already registered",
                        AGCAuthException.ACCOUNT_HAVE_BEEN_REGISTERED));
                return task;
            }
            if (isWeakPassword(user.password)) {
                task.setException(new AGCAuthException("password strength too low",
                        AGCAuthException.PASSWORD_STRENGTH_LOW));
                return task;
            }
            if (!takeVerifyCode(VerifyCodeSettings.ACTION_REGISTER_LOGIN, user.countryCode, user.phoneNumber,
                    user.verifyCode)) {
                task.setException(new AGCAuthException("verify code error", AGCAuthException.VERIFY_CODE_ERROR));
                return task;
            }
            Account account = new Account(UUID.randomUUID().toString().replace("-", ""), user.phoneNumber,
                    user.password);
            accounts.put(k, account);
            signedIn = new AGConnectUser(account.uid, false, account.phone);
            currentUser = signedIn;
        }
        notifyToken(TokenSnapshot.State.SIGNED_IN);
        task.setResult(new SignInResult(signedIn));
        return task;
    }

    public Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        Task<SignInResult> task = new Task<>();
        AGConnectUser signedIn;
        synchronized (this) {
            if (credential.provider != AGConnectAuthCredential.Phone_Provider) {
                task.setException(new AGCAuthException("no account for this provider on this device",
                        AGCAuthException.PROVIDER_USER_NOT_FOUND));
                return task;
            }
            if (!isValidPhone(credential.account)) {
                task.setException(new AGCAuthException("invalid phone number", AGCAuthException.INVALID_PHONE));
                return task;
            }
            Account account = accounts.get(key(credential.countryCode, credential.account));
            if (account == null) {
                task.setException(new AGCAuthException("user not registered", AGCAuthException.USER_NOT_REGISTERED));
                return task;
            }
            if (!account.password.equals(credential.secret)) {
                task.setException(new AGCAuthException("password error", AGCAuthException.PASSWORD_ERROR));
                return task;
            }
            signedIn = new AGConnectUser(account.uid, false, account.phone);
            currentUser = signedIn;
        }
        notifyToken(TokenSnapshot.State.SIGNED_IN);
        task.setResult(new SignInResult(signedIn));
        return task;
    }

    public Task<SignInResult> signInAnonymously() {
        AGConnectUser signedIn;
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new AGConnectUser(UUID.randomUUID().toString().replace("-", ""), true, null);
            }
            signedIn = currentUser;
        }
        notifyToken(TokenSnapshot.State.SIGNED_IN);
        Task<SignInResult> task = new Task<>();
        task.setResult(new SignInResult(signedIn));
        return task;
    }

    public Task<Void> resetPassword(String countryCode, String phoneNumber, String newPassword, String verifyCode) {
        Task<Void> task = new Task<>();
        synchronized (this) {
            if (!isValidPhone(phoneNumber)) {
                task.setException(new AGCAuthException("invalid phone number", AGCAuthException.INVALID_PHONE));
                return task;
            }
            Account account = accounts.get(key(countryCode, phoneNumber));
            if (account == null) {
                task.setException(new AGCAuthException("user not registered", AGCAuthException.USER_NOT_REGISTERED));
                return task;
            }
            if (isWeakPassword(newPassword)) {
                task.setException(new AGCAuthException("password strength too low",
                        AGCAuthException.PASSWORD_STRENGTH_LOW));
                return task;
            }
            if (account.password.equals(newPassword)) {
                task.setException(new AGCAuthException("same as the old password",
                        AGCAuthException.PASSWORD_SAME_AS_BEFORE));
                return task;
            }
            if (!takeVerifyCode(VerifyCodeSettings.ACTION_RESET_PASSWORD, countryCode, phoneNumber, verifyCode)) {
                task.setException(new AGCAuthException("verify code error", AGCAuthException.VERIFY_CODE_ERROR));
                return task;
            }
            account.password = newPassword;
        }
        task.setResult(null);
        return task;
    }

    public synchronized AGConnectUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            currentUser = null;
        }
        notifyToken(TokenSnapshot.State.SIGNED_OUT);
    }

    /**
     * Deletes nothing on a server, unlike the SDK: removes the matching in-memory account, if any,
     * then signs out.
     */
    public Task<Void> deleteUser() {
        Task<Void> task = new Task<>();
        synchronized (this) {
            if (currentUser == null) {
                task.setException(new AGCAuthException("no signed-in user", AGCAuthException.USER_NOT_REGISTERED));
                return task;
            }
            String uid = currentUser.getUid();
            for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                if (entry.getValue().uid.equals(uid)) {
                    accounts.remove(entry.getKey());
                    break;
                }
            }
        }
        signOut();
        task.setResult(null);
        return task;
    }

    public void addTokenListener(OnTokenListener listener) {
        synchronized (tokenListeners) {
            tokenListeners.add(listener);
        }
    }

    private void notifyToken(TokenSnapshot.State state) {
        List<OnTokenListener> listeners;
        synchronized (tokenListeners) {
            listeners = new ArrayList<>(tokenListeners);
        }
        TokenSnapshot snapshot = new TokenSnapshot(state);
        for (OnTokenListener listener : listeners) {
            listener.onChanged(snapshot);
        }
    }
}
