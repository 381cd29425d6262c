/*
 * Scores a password and turns the score into a PasswordStrength carrying a message, a text color
 * and an edit-text background. getPasswordStrength gives one point per character plus a fixed
 * bonus for each character class present, then createPasswordStrengthObject maps the total to one
 * of three bands. Each class check looks at the whole string, so a class adds its bonus once
 * however often it appears.
 */
package com.talrenix.treadclimber.android.util.passwordutil;

import android.content.Context;

import com.talrenix.treadclimber.android.R;

public class PasswordStrengthUtil {

  public static PasswordStrength getPasswordStrength(String password, Context context) {
    int passwordStrengthPoints = 0;
    // A null password throws NullPointerException here, before any check runs.
    passwordStrengthPoints += password.length();
    if (hasLowerCase(password)) {
      passwordStrengthPoints += 2;
    }
    if (hasNumbers(password)) {
      passwordStrengthPoints += 3;
    }
    if (hasUpperCase(password)) {
      passwordStrengthPoints += 5;
    }
    if (hasSpecialCharacters(password)) {
      passwordStrengthPoints += 10;
    }
    // Example: "Password1" scores 9 + 2 + 3 + 5 = 19, which is strong; it gets no special bonus
    // because it holds only letters and digits.
    return createPasswordStrengthObject(passwordStrengthPoints, context);
  }

  private static PasswordStrength createPasswordStrengthObject(int passwordStrengthPoints,
      Context context) {
    PasswordStrength passwordStrength = new PasswordStrength();
    // The bands are half-open: under 12 is weak, 12–17 is medium and 18 or more is strong.
    if (passwordStrengthPoints < 12) {
      passwordStrength.setMessage(context.getString(R.string.bowflex_password_weak_msg));
      // Every band uses this same color resource; only the message and background differ.
      passwordStrength.setColor(R.color.bowflex_password_strength_text_color);
      passwordStrength.setEditTextBackgroundResourceId(R.drawable.error_edit_text_background);
    } else if (passwordStrengthPoints >= 12 && passwordStrengthPoints < 18) {
      passwordStrength.setMessage(context.getString(R.string.bowflex_password_medium_msg));
      passwordStrength.setColor(R.color.bowflex_password_strength_text_color);
      passwordStrength
          .setEditTextBackgroundResourceId(R.drawable.yellow_edit_text_background);
    } else {
      passwordStrength.setMessage(context.getString(R.string.bowflex_password_strong_msg));
      passwordStrength.setColor(R.color.bowflex_password_strength_text_color);
      passwordStrength.setEditTextBackgroundResourceId(R.drawable.green_edit_text_background);
    }
    return passwordStrength;
  }

  private static boolean hasUpperCase(String password) {
    // A string with no cased letters, such as "1234", equals its lowercase form, so this returns
    // false.
    return !password.equals(password.toLowerCase());
  }

  private static boolean hasLowerCase(String password) {
    return !password.equals(password.toUpperCase());
  }

  private static boolean hasSpecialCharacters(String password) {
    // Spaces are not special, and an empty string matches the pattern, so it scores no bonus.
    return !password.matches("[A-Za-z0-9 ]*");
  }

  private static boolean hasNumbers(String password) {
    return password.matches(".*\\d.*");
  }

}
