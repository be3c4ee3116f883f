/*
 * Checks login form input in a fixed order: email present, email format, password present, no
 * whitespace in the password, then password length. It shows a toast for the first rule broken and
 * stops there.
 */
package cn.welrara.baselib.utils;

import android.text.TextUtils;

import cn.welrara.baselib.R;

import java.util.regex.Pattern;

public class VerifyUtils {
    private VerifyUtils() {

    }

    /**
     *
     * @param userName 用户名
     * @param password 密码
     * @return 返回是否验证成功
     */
    public static boolean validateLoginInput(final String userName, final String password) {
        // 关于验证用户名
        if (TextUtils.isEmpty(userName)) {
            ViewUtils.showToastById(R.string.s_email_null);
            return false;
        }
        if (!isEmailValid(userName)) {
            ViewUtils.showToastById(R.string.s_email_wrong);
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            ViewUtils.showToastById(R.string.s_password_null);
            return false;
        }
        // Each run of whitespace becomes 'N', so the string changes only if it holds whitespace;
        // for example "ab cd" becomes "abNcd" and fails. A password that passes is unchanged, so
        // the length test counts its own 6 to 20 characters, both ends inclusive.
        String replace = password.replaceAll("\\s+", "N");
        if (!password.equals(replace)) {
            ViewUtils.showToastById(R.string.s_password_can_not_contain_space);
            return false;
        }
        // 关于字符串长度验证
        if (replace.length() < 6 || replace.length() > 20) {
            ViewUtils.showToastById(R.string.password_len_tip);
            return false;
        }
        return true;
    }

    public static boolean isEmailValid(String email) {
        Pattern pattern = Pattern.compile("^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");
        return pattern.matcher(email).matches();
    }

    public static boolean isPhoneValid(String phone) {
        // Exactly 11 ASCII digits, with no '+', spaces or separators.
        Pattern pattern = Pattern.compile("^\\d{11}$");
        return pattern.matcher(phone).matches();
    }
}
