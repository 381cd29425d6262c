/*
 * Runs the Bowflex sign-in screen: Saripaar annotations on the email and password fields are
 * checked by one `Validator`, whose success or failure callbacks restyle the fields and enable or
 * disable the login button. Each keystroke re-validates both fields but shows errors only for the
 * edited one. Tapping login or pressing the keyboard's done key validates both and, on success,
 * sends a `LoginRequest`. The three flags `mValidateEmail`, `mValidatePassword` and
 * `mIsValidationByLoginButton` are set just before every `validate()` call and read back in the
 * callbacks. A successful login starts the Bowflex sync, sets a settings flag and returns to
 * `MainActivity`, while a failure brings the button back after a delay and shows a toast.
 */
package com.talrenix.treadclimber.android.controller.activity.bowflex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.rule.EmailRule;
import com.mobsandgeeks.saripaar.rule.NotEmptyRule;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.syncservices.FitAppsSyncDataService;
import com.talrenix.treadclimber.android.util.ToastUtil;
import com.talrenix.treadclimber.android.util.Util;

import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.request.user.LoginRequest;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONObject;

public class BowflexLoginActivity extends BaseActivity implements View.OnClickListener, Validator.ValidationListener {

    /**
     * Duration passed to the fade-out of the login label when a request starts.
     */
    private static final int ANIMATION_DURATION = 1000;
    /**
     * Delay before the login button returns after a response, and also the duration of its
     * fade-in.
     */
    private static final int SHOW_BUTTON_DURATION = 2000;

    private ImageButton mButtonClearBowflexUser;
    private ImageButton mButtonClearBowflexPassword;
    private TextView mTextViewBowflexForgotPassword;

    /**
     * The failed rules for these annotations come back as `NotEmptyRule` and `EmailRule`, which
     * `isFieldEmpty` and `emailInvalidFormat` look for.
     */
    @NotEmpty
    private EditText mEditTextBowflexPassword;
    @Email
    @NotEmpty
    private EditText mEditTextBowflexUser;
    private TextView mTxtViewEmailError;
    private TextView mTxtViewPasswordError;
    /**
     * Choose which field's errors `onValidationFailed` may display. The validator checks both
     * fields every time, so these flags confine messages to the field being edited.
     */
    private boolean mValidateEmail;
    private boolean mValidatePassword;
    /**
     * True while the password is shown as plain text; flipped only by `changePasswordVisibility`.
     */
    boolean isChecked = false;
    private SharedPreferences mSettings;
    /**
     * Reapplied after every background swap, because setting a background drawable can replace the
     * view's padding with the drawable's own.
     */
    private int mEditTextPadding;

    private RelativeLayout mLoginButtonContainer;
    private TextView mTxtViewLogin;
    private ProgressBar mProgressBarLogin;

    /**
     * Replaced with a new `Handler` on each `showLoginButton` call.
     */
    private Handler mHandler;

    private Validator mValidator;

    /**
     * True only when validation was started by the login button or the done key; only then does a
     * successful validation send a request.
     */
    private boolean mIsValidationByLoginButton;

    // True from sending a login request until it fails, so a second press sends no second request.
    private boolean mIsLoginInProgress;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.toolbar_title)
    TextView mTxtViewToolbarTitle;

    /**
     * Views are bound before the toolbar setup reads `mToolbar`. The validator is created before
     * `initViews` attaches the text watchers that call `mValidator.validate()`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bowflex_login);
        ButterKnife.bind(this);
        // Holds the flag that `resumeSettingsSection` writes before returning to `MainActivity`.
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", MODE_PRIVATE);

        setupToolbar();
        initValidators();
        initViews();
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        // The up arrow is handled in `onOptionsItemSelected` as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mTxtViewToolbarTitle.setText(getString(R.string.bowflex_login_title));
    }

    private void initValidators() {
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        mValidateEmail = true;
        mValidatePassword = true;
        mIsValidationByLoginButton = false;
    }

    private void initViews() {
        // `getDimension` returns a float pixel size; the cast truncates it, so 12.75 becomes 12.
        mEditTextPadding = (int) getResources().getDimension(R.dimen.bowflex_edit_text_padding);
        initLoginButton();
        initClearDataButtons();
        initPasswordViews();
        initEmailView();
        setEditTextListeners(mEditTextBowflexUser, mButtonClearBowflexUser);
        setEditTextListeners(mEditTextBowflexPassword, mButtonClearBowflexPassword);
    }

    private void initLoginButton() {
        mLoginButtonContainer = (RelativeLayout) findViewById(R.id.containerButtonLogin);
        mTxtViewLogin = (TextView) findViewById(R.id.textViewLogin);
        mProgressBarLogin = (ProgressBar) findViewById(R.id.progressBarLogin);
        mProgressBarLogin.getIndeterminateDrawable().setColorFilter(
            getResources().getColor(R.color.connection_progress_bar_color), PorterDuff.Mode.SRC_ATOP);
        mLoginButtonContainer.setOnClickListener(this);
        mTxtViewLogin.setOnClickListener(this);

        // The button starts disabled. Only `onValidationSucceeded` enables it again.
        disableLoginButton();
    }

    private void initClearDataButtons() {
        mButtonClearBowflexUser = (ImageButton) findViewById(R.id.buttonClearBowflexUser);
        mButtonClearBowflexPassword = (ImageButton) findViewById(R.id.buttonClearBowflexPassword);
        mButtonClearBowflexUser.setOnClickListener(this);
        mButtonClearBowflexPassword.setOnClickListener(this);
    }

    private void initPasswordViews() {
        mEditTextBowflexPassword = (EditText) findViewById(R.id.editTextBowflexPassword);
        mTextViewBowflexForgotPassword = (TextView) findViewById(R.id.textViewBowflexForgotPassword);
        mTextViewBowflexForgotPassword.setOnClickListener(this);
        mTxtViewPasswordError = (TextView) findViewById(R.id.textViewPasswordError);

        // The show-password button is not kept in a field; its clicks are routed by id in
        // `onClick`.
        findViewById(R.id.imageButtonShowPassword).setOnClickListener(this);

        setPasswordEditTextActionListener();
    }

    private void initEmailView() {
        mEditTextBowflexUser = (EditText) findViewById(R.id.editTextBowflexUser);
        mTxtViewEmailError = (TextView) findViewById(R.id.textViewEmailError);
    }

    private void setPasswordEditTextActionListener() {
        // Labels the keyboard's done key so that pressing it follows the same validate-then-login
        // path as tapping the button.
        mEditTextBowflexPassword.setImeActionLabel(
            getString(R.string.bowflex_enter_key_login_name), EditorInfo.IME_ACTION_DONE);
        mEditTextBowflexPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false and are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    executeLoginUserAction();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Routes each text change to the matching single-field validation by comparing view ids. The
     * clear buttons also fire this watcher through `setText("")`, so clearing a field shows its
     * required error and hides its clear button.
     */
    private void setEditTextListeners(final EditText editText, final ImageButton imageButton) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getId() == mEditTextBowflexUser.getId()) {
                    validateEmail();
                } else if (editText.getId() == mEditTextBowflexPassword.getId()) {
                    validatePassword();
                }
            }
            @Override public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field has text.
                if (s.toString().length() == 0) {
                    imageButton.setVisibility(View.INVISIBLE);
                } else {
                    imageButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Live check while typing an email: the email's errors are shown and the password's are
     * suppressed, and no login is sent even if both fields pass.
     */
    private void validateEmail() {
        mValidateEmail = true;
        mValidatePassword = false;
        mIsValidationByLoginButton = false;
        mValidator.validate();
    }

    private void validatePassword() {
        mValidateEmail = false;
        mValidatePassword = true;
        mIsValidationByLoginButton = false;
        mValidator.validate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonClearBowflexUser:
                mEditTextBowflexUser.setText("");
                break;
            case R.id.imageButtonShowPassword:
                changePasswordVisibility();
                break;
            case R.id.buttonClearBowflexPassword:
                mEditTextBowflexPassword.setText("");
                break;
            case R.id.textViewBowflexForgotPassword:
                forgotPassword();
                break;
            case R.id.containerButtonLogin:
            case R.id.textViewLogin:
                executeLoginUserAction();
                break;
            default:
                break;
        }
    }

    /**
     * Validates both fields, and marks the run as login-triggered so that a full pass sends the
     * request.
     */
    private void executeLoginUserAction() {
        mValidateEmail = true;
        mValidatePassword = true;
        mIsValidationByLoginButton = true;
        mValidator.validate();
    }

    /**
     * `HideReturnsTransformationMethod` shows the characters as typed;
     * `PasswordTransformationMethod` masks them again.
     */
    private void changePasswordVisibility() {
        if (isChecked) {
            mEditTextBowflexPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            isChecked = false;
        } else {
            mEditTextBowflexPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            isChecked = true;
        }
    }

    /**
     * Called through the debounced listener set in the view binder, not through `onClick`.
     */
    @OnClick(R.id.buttonCreateBowflex)
    public void createToBowflex() {
        Intent intent = new Intent(this, BowflexCreateAccountActivity.class);
        startActivity(intent);
    }

    private void forgotPassword() {
        Intent intent = new Intent(this, BowflexForgotPassActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, including ids other than home, so none is passed on to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Both fields passed, so both error styles are cleared and the button is enabled. A request
     * goes out only for a login-triggered run with no request pending, so live validation while
     * typing never logs in.
     */
    @Override
    public void onValidationSucceeded() {
        hideErrorFields(mEditTextBowflexUser, mTxtViewEmailError);
        hideErrorFields(mEditTextBowflexPassword, mTxtViewPasswordError);

        enableLoginButton();

        // With two quick login taps, the first sets the in-progress flag and sends the request;
        // the second passes validation but sends nothing.
        if (mIsValidationByLoginButton && !mIsLoginInProgress) {
            mIsLoginInProgress = true;
            hideLoginButton();
            loginToBowflex();
        }
    }

    private void loginToBowflex() {
        BowflexConnection bowflexConnection = BowflexConnection.getInstance(this.getBaseContext());
        LoginRequest loginRequest = new LoginRequest(bowflexConnection);
        // The email is trimmed and the password is sent exactly as typed, so spaces in a password
        // are kept.
        loginRequest.doRequest(mEditTextBowflexUser.getText().toString().trim(),
            mEditTextBowflexPassword.getText().toString(),new Response() {
            @Override
            public void successful(JSONObject response) {
                executeLoginSuccessfulAction();
            }

            @Override
            public void error(BowflexError error) {
                // Clearing the flag lets the next login tap send again. On success the flag stays
                // true, so further taps send nothing.
                mIsLoginInProgress = false;
                showLoginButton(true, error);
            }
        });
    }

    /**
     * The button is restored without an error, the sync is started, and the app then navigates to
     * `MainActivity`.
     */
    private void executeLoginSuccessfulAction() {
        showLoginButton(false, null);
        FitAppsSyncDataService.startSyncWithBowflexAction(this);
        resumeSettingsSection();
    }

    /**
     * Both outcomes wait `SHOW_BUTTON_DURATION` before the button comes back. `error` is read only
     * when `loginUnsuccessful` is true, so the success path may pass null.
     */
    private void showLoginButton(final boolean loginUnsuccessful, final BowflexError error) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeLoginButtonAnimation();
                if (loginUnsuccessful) {
                    executeLoginUnsuccessfulAction(error);
                }
            }
        }, SHOW_BUTTON_DURATION);
    }

    /**
     * Re-enables the button without resetting its background color.
     */
    private void executeLoginButtonAnimation() {
        mLoginButtonContainer.setEnabled(true);
        mTxtViewLogin.setEnabled(true);
        Util.executeViewFadeInAnimation(getApplicationContext(), SHOW_BUTTON_DURATION, mTxtViewLogin);
        mProgressBarLogin.setVisibility(View.GONE);
    }

    private void executeLoginUnsuccessfulAction(BowflexError error) {
        // For wrong credentials, both fields are styled as errors and the server message is shown
        // alone. Any other error shows the message together with its recommendation.
        if (error.getErrorId() == BowflexErrorEnum.EMAIL_OR_PASS_INCORRECT.getValue()) {
            setEmailError();
            setPasswordError();
            ToastUtil.createIssueToast(BowflexLoginActivity.this, error.getErrorMessage(),
                Toast.LENGTH_LONG).show();
        } else {
            ToastUtil.createIssueToast(BowflexLoginActivity.this, buildErrorMessage(error),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message and recommendation are joined with ". ", so "Timeout" and "Try again" become
     * "Timeout. Try again".
     */
    private String buildErrorMessage(BowflexError error) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder
            .append(error.getErrorMessage()).append(". ")
            .append(error.getErrorRecommendation());
        return messageBuilder.toString();
    }

    /**
     * Only the field's styling changes; the email error text view stays as it was. This styling is
     * cleared by `hideErrorFields` on the next validation that passes for this field.
     */
    private void setEmailError() {
        mEditTextBowflexUser.setBackground(
            ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
        mEditTextBowflexUser.setTextColor(getResources().getColor(R.color.bowflex_error_color));
        mEditTextBowflexUser.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    private void setPasswordError() {
        mEditTextBowflexPassword.setBackground(
            ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
        mEditTextBowflexPassword.setTextColor(getResources().getColor(R.color.bowflex_error_color));
        mEditTextBowflexPassword.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    private void resumeSettingsSection() {
        // `commit` writes synchronously, so the flag is stored before `MainActivity` starts.
        // `FLAG_ACTIVITY_CLEAR_TOP` finishes the activities above an existing `MainActivity` in
        // the task, this one included.
        mSettings.edit().putBoolean("SHOULD_SHOW_SETTINGS_SCREEN", true).commit();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Disabling both views means taps are ignored while the request runs.
     */
    private void hideLoginButton() {
        mLoginButtonContainer.setEnabled(false);
        mTxtViewLogin.setEnabled(false);
        Util.executeViewFadeOutAnimation(getApplicationContext(), ANIMATION_DURATION, mTxtViewLogin);
        mProgressBarLogin.setVisibility(View.VISIBLE);
    }

    /**
     * Any field absent from the error list has its error styling cleared first. Messages are then
     * shown only for fields permitted by the flags. For example, typing a valid email while the
     * password is empty clears the email's error and shows nothing for the password, because
     * `mValidatePassword` is false.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        disableLoginButton();
        validateIfFieldIsFixed(errors, mEditTextBowflexUser, mTxtViewEmailError);
        validateIfFieldIsFixed(errors, mEditTextBowflexPassword, mTxtViewPasswordError);
        for (ValidationError error : errors) {
            View view = error.getView();
            validateLoginFieldsErrors(error, view, mValidateEmail, mValidatePassword);
        }
    }

    private void validateLoginFieldsErrors(ValidationError error, View view, boolean validateEmail,
        boolean validatePassword) {
        if ((view.getId() == mEditTextBowflexUser.getId()) && validateEmail) {
            validateEmailField(error.getFailedRules(), (EditText) view);
        } else if ((view.getId() == mEditTextBowflexPassword.getId()) && validatePassword) {
            validatePasswordField(error.getFailedRules(), (EditText) view, mTxtViewPasswordError);
        }
    }

    /**
     * A field counts as fixed when no error in the list belongs to its view id.
     */
    private void validateIfFieldIsFixed(List<ValidationError> errors, EditText editTextView, TextView errorTextView) {
        boolean isFieldFixed = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            if ((view instanceof EditText) && (view.getId() == editTextView.getId())) {
                isFieldFixed = false;
            }
        }
        if (isFieldFixed) {
            hideErrorFields(editTextView, errorTextView);
        }
    }

    /**
     * Resets the field to the regular background and black text, and hides its error text.
     */
    private void hideErrorFields(EditText editTextView, TextView errorTextView) {
        errorTextView.setVisibility(View.INVISIBLE);
        editTextView.setBackground(
            ResourcesCompat.getDrawable(getResources(),R.drawable.edit_text_regular_background, null));
        editTextView.setTextColor(getResources().getColor(R.color.black));
        editTextView.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    /**
     * The empty check comes first, so an empty email shows only the required message and not the
     * format message.
     */
    private void validateEmailField(List<Rule> failedRules, EditText view) {
        if (isFieldEmpty(failedRules)) {
            mTxtViewEmailError.setVisibility(View.VISIBLE);
            mTxtViewEmailError.setText(getString(R.string.bowflex_field_required));
            view.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            view.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        } else if (emailInvalidFormat(failedRules)) {
            mTxtViewEmailError.setVisibility(View.VISIBLE);
            mTxtViewEmailError.setText(getString(R.string.bowflex_email_invalid_format));
            view.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            view.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        }
    }

    private void validatePasswordField(List<Rule> failedRules, EditText editTextView, TextView errorTextView) {
        if (isFieldEmpty(failedRules)) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(getString(R.string.bowflex_field_required));
            errorTextView.setTextColor(getResources().getColor(R.color.bowflex_error_color));
            editTextView.setBackground(
                ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            editTextView.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        }
    }

    /**
     * True as soon as any failed rule is a `NotEmptyRule`; false for an empty list.
     */
    private boolean isFieldEmpty(List<Rule> failedRules) {
        boolean isEmpty = false;
        for (Rule rule : failedRules) {
            if (rule instanceof NotEmptyRule) {
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * True as soon as any failed rule is an `EmailRule`; false for an empty list.
     */
    private boolean emailInvalidFormat(List<Rule> failedRules) {
        boolean emailInvalidFormat = false;
        for (Rule rule : failedRules) {
            if (rule instanceof EmailRule) {
                emailInvalidFormat = true;
                break;
            }
        }
        return emailInvalidFormat;
    }

    /**
     * Grays the button and disables both the container and the label, since each has its own click
     * listener.
     */
    private void disableLoginButton() {
        mLoginButtonContainer.setBackgroundColor(
            getResources().getColor(R.color.bowflex_button_disabled_color));
        mLoginButtonContainer.setEnabled(false);
        mTxtViewLogin.setEnabled(false);
    }

    private void enableLoginButton() {
        mLoginButtonContainer.setBackgroundColor(getResources().getColor(R.color.bowflex_button_color));
        mLoginButtonContainer.setEnabled(true);
        mTxtViewLogin.setEnabled(true);
    }
}
