// Stand-in for com.huawei.agconnect.auth.PhoneAuthProvider (AppGallery Connect auth, not served):
// verify codes are made here and kept in AGConnectAuth's in-memory account store.
package com.huawei.agconnect.auth;

import com.huawei.hmf.tasks.Task;

public class PhoneAuthProvider {
    private PhoneAuthProvider() {
    }

    public static AGConnectAuthCredential credentialWithPassword(String countryCode, String phoneNumber, String password) {
        return new AGConnectAuthCredential(AGConnectAuthCredential.Phone_Provider, countryCode, phoneNumber, password);
    }

    /**
     * The returned task is already complete, and its validity period is a fixed 300 seconds rather
     * than one sent by the service.
     */
    public static Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phoneNumber, VerifyCodeSettings settings) {
        Task<VerifyCodeResult> task = new Task<>();
        try {
            AGConnectAuth.getInstance().issueVerifyCode(countryCode, phoneNumber, settings);
            task.setResult(new VerifyCodeResult(String.valueOf(settings.getSendInterval()),
                    String.valueOf(VerifyCodeResult.VALIDITY_SECONDS)));
        } catch (AGCAuthException e) {
            task.setException(e);
        }
        return task;
    }
}
