/*
 * A plain holder for how one strength level is shown: a message, a text colour and a background
 * resource id for the input field. Callers fill each one through its setter, and nothing is set at
 * construction.
 */
package com.talrenix.treadclimber.android.util.passwordutil;

/**
 * A password's strength as shown under the field: message, text colour and field background.
 */
public class PasswordStrength {

    private String mMessage;
    private int mColor;
    private int mEditTextBackgroundResourceId;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getEditTextBackgroundResourceId() {
        return mEditTextBackgroundResourceId;
    }

    public void setEditTextBackgroundResourceId(int editTextBackgroundResourceId) {
        mEditTextBackgroundResourceId = editTextBackgroundResourceId;
    }
}
