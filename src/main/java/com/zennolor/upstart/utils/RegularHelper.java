/*
 * Length-based checks on a mobile number, a password and a verification code, each rejecting null
 * or empty input first.
 */
package com.zennolor.upstart.utils;

import android.text.TextUtils;

public class RegularHelper {

    public static boolean verifyMobileNumber(String mobileNumber) {
        // Checks only that there are 11 characters starting with 1.
        return !TextUtils.isEmpty(mobileNumber)
                && mobileNumber.length() == 11
                && mobileNumber.startsWith("1");
    }

    public static boolean verifyPassword(String password) {
        return !TextUtils.isEmpty(password) && password.length() >= 6;
    }

    public static boolean verifyPassword(String password, String confirmPassword) {
        // Both values must pass the six-character minimum before equals runs, so a null password
        // returns false rather than throwing.
        return verifyPassword(password)
                && verifyPassword(confirmPassword)
                && password.equals(confirmPassword);
    }

    public static boolean verifyCode(String verifyCode) {
        return !TextUtils.isEmpty(verifyCode) && verifyCode.length() == 6;
    }
}
