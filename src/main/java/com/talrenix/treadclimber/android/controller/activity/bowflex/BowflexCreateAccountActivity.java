/*
 * Builds an account-creation screen with email, password and confirm-password fields, which a
 * Saripaar Validator checks using the field annotations below. Each keystroke goes through a
 * TextWatcher to a validate call that first sets scope flags. The validator callbacks read those
 * flags to decide which field's errors to draw, and they clear any field that no longer fails.
 * Only a tap on the create button sets mIsValidationByCreateButton, so only then does a successful
 * validation compare the two passwords and send CreateUserRequest. The result is handled after a
 * fixed delay: the button is restored, and the screen then either starts sync and returns to
 * MainActivity or shows the service error.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.rule.EmailRule;
import com.mobsandgeeks.saripaar.rule.NotEmptyRule;
import com.mobsandgeeks.saripaar.rule.PasswordRule;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.syncservices.FitAppsSyncDataService;
import com.talrenix.treadclimber.android.util.AlertDialogUtil;
import com.talrenix.treadclimber.android.util.ToastUtil;
import com.talrenix.treadclimber.android.util.Util;
import com.talrenix.treadclimber.android.util.passwordutil.PasswordStrength;
import com.talrenix.treadclimber.android.util.passwordutil.PasswordStrengthUtil;

import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.request.user.CreateUserRequest;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONObject;

public class BowflexCreateAccountActivity extends BaseActivity implements View.OnClickListener, Validator.ValidationListener {

    /**
     * Milliseconds to wait before a create-user result is acted on; also reused as the fade-in
     * length when the button comes back.
     */
    private static final int SHOW_BUTTON_DURATION = 2000;
    /**
     * Milliseconds for the fade-out of the create-button label when a request starts.
     */
    private static final int ANIMATION_DURATION = 1000;
    private static final int MINIMUM_AMOUNT_CHARACTERS_ALLOWED = 7;

    /**
     * Private preferences store, written just before returning to MainActivity after a successful
     * creation.
     */
    private SharedPreferences mSettings;

    private Toolbar mToolbar;
    private TextView mTxtViewToolbarTitle;

    private RelativeLayout mCreateUserContainer;
    private ProgressBar mProgressBarCreateUser;

    private ImageButton mButtonClearBowflexUser;
    private ImageButton mButtonClearBowflexPassword;
    private ImageButton mButtonClearBowflexConfirmPassword;

    private TextView mTxtViewCreateUser;
    private TextView mTxtViewEmailError;
    private TextView mTxtViewConfirmPasswordError;
    private TextView mTxtViewPasswordStatus;
    /**
     * Pixel padding reapplied to the top and bottom after every background change, because setting
     * a background drawable replaces the view's padding with the drawable's own.
     */
    private int mEditTextPadding;


    private Validator mValidator;
    private Handler mHandler;

    private boolean mValidationSuccess;
    /**
     * True only for a validation started by the create button. onValidationSucceeded needs it
     * before it checks the password match or sends a request, so keystroke validation never
     * creates an account.
     */
    private boolean mIsValidationByCreateButton;

    /**
     * Scope flags: onValidationFailed draws errors only for fields whose flag is set, so typing in
     * one field does not light up errors in fields the user has not reached yet.
     */
    private boolean mValidateEmail;
    private boolean mValidatePassword;
    private boolean mValidateConfirmPassword;

    /**
     * True while both password fields show plain text; flipped on each tap by
     * changePasswordVisibility.
     */
    boolean isChecked = false;

    //Required validators
    @NotEmpty
    @Email
    private EditText mEditTextBowflexUser;

    /**
     * The ANY scheme means only length and emptiness are enforced by the validator; strength is
     * rated separately by PasswordStrengthUtil and never blocks creation.
     */
    @NotEmpty
    @Password(min = MINIMUM_AMOUNT_CHARACTERS_ALLOWED,
            scheme = Password.Scheme.ANY)
    private EditText mEditTextBowflexPassword;

    @NotEmpty
    @Password(min = MINIMUM_AMOUNT_CHARACTERS_ALLOWED,
            scheme = Password.Scheme.ANY)
    private EditText mEditTextBowflexConfirmPassword;


    /**
     * Sets up the toolbar, then the validator, then the views. The text watchers attached in
     * initViews fire only on later edits, by which time all three annotated EditText fields are
     * assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bowflex_create_account);
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", MODE_PRIVATE);

        setupToolbar();
        initValidators();
        initViews();
    }

    /**
     * Starts with every scope flag on and the button flag off; each later validate call sets its
     * own flags before running.
     */
    private void initValidators() {
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        mValidateEmail = true;
        mValidatePassword = true;
        mValidateConfirmPassword = true;
        mIsValidationByCreateButton = false;
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mTxtViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mTxtViewToolbarTitle.setText(getString(R.string.bowflex_create_new_account));
    }

    /**
     * Routes each edit to the validate method for the matching field, then shows the clear button
     * only while the field holds text. Called once per field, each time with that field's own
     * clear button.
     */
    public void setEditTextListeners(final EditText editText, final ImageButton imageButton) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fields are told apart by view id, so the three must have distinct ids in the
                // layout; an id matching none of them triggers no validation.
                if (editText.getId() == mEditTextBowflexUser.getId()) {
                    validateEmail();
                } else if (editText.getId() == mEditTextBowflexPassword.getId()) {
                    validatePassword();
                } else if (editText.getId() == mEditTextBowflexConfirmPassword.getId()) {
                    validateConfirmPassword();
                }
            }

            @Override
            public void afterTextChanged(Editable editTextString) {
                // An emptied field hides its clear button. This also happens right after a clear
                // tap sets the text to "".
                if (editTextString.toString().length() == 0) {
                    imageButton.setVisibility(View.INVISIBLE);
                } else {
                    imageButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Draws errors for the email field only, although onValidationFailed still clears any other
     * field that has stopped failing.
     */
    private void validateEmail() {
        mValidateEmail = true;
        mValidatePassword = false;
        mValidateConfirmPassword = false;
        mIsValidationByCreateButton = false;
        mValidator.validate();
    }

    /**
     * Draws errors for the confirm field only. A mismatch with the password is not checked here;
     * it is checked only when the create button is tapped.
     */
    private void validateConfirmPassword() {
        mValidateEmail = false;
        mValidatePassword = false;
        mValidateConfirmPassword = true;
        mIsValidationByCreateButton = false;
        mValidator.validate();
    }

    /**
     * Splits on the minimum length. For example, "abc1234" (7 characters) shows a strength rating,
     * while "abc123" (6) runs the validator scoped to the password field, so its required or
     * seven-character message appears in the status text.
     */
    private void validatePassword() {
        if (mEditTextBowflexPassword.getText().toString().length() >= MINIMUM_AMOUNT_CHARACTERS_ALLOWED) {
            validatePasswordStrength();
        } else {
            validateGeneralPasswordErrors();
        }
    }

    /**
     * The scope flags are not reset here, so this validate() draws errors for whichever field the
     * previous validation scoped. A keystroke never counts as the create button.
     */
    private void validatePasswordStrength() {
        mIsValidationByCreateButton = false;
        // The returned strength supplies the status message, its color and the field background
        // together.
        PasswordStrength passwordStrength = PasswordStrengthUtil.getPasswordStrength(mEditTextBowflexPassword.getText().toString(), this);
        mTxtViewPasswordStatus.setText(passwordStrength.getMessage());
        mTxtViewPasswordStatus.setTextColor(getResources().getColor(passwordStrength.getColor()));
        mTxtViewPasswordStatus.setVisibility(View.VISIBLE);
        mEditTextBowflexPassword.setBackground(ResourcesCompat.getDrawable(getResources(), passwordStrength.getEditTextBackgroundResourceId(), null));
        // Padding is restored because the new background drawable just replaced it.
        mEditTextBowflexPassword.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        mValidator.validate();
    }

    private void validateGeneralPasswordErrors() {
        mValidateEmail = false;
        mValidatePassword = true;
        mValidateConfirmPassword = false;
        mIsValidationByCreateButton = false;
        mValidator.validate();
    }

    private void initViews() {
        // getDimension returns float pixels and the cast truncates, so 12.75 px becomes 12.
        mEditTextPadding = (int) getResources().getDimension(R.dimen.bowflex_edit_text_padding);
        initButtonCreateUser();
        initUserViews();
        initPasswordViews();
    }

    private void initButtonCreateUser() {
        mCreateUserContainer = (RelativeLayout) findViewById(R.id.containerButtonCreateUser);
        mTxtViewCreateUser = (TextView) findViewById(R.id.textViewCreateUser);
        mProgressBarCreateUser = (ProgressBar) findViewById(R.id.progressBarCreateUser);
        // Tints only the spinner drawable, with SRC_ATOP keeping its shape while replacing its
        // color.
        mProgressBarCreateUser.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.connection_progress_bar_color),
                PorterDuff.Mode.SRC_ATOP);
        // The container and its label both respond to taps, and onClick sends both to
        // executeCreateUserAction.
        mCreateUserContainer.setOnClickListener(this);
        mTxtViewCreateUser.setOnClickListener(this);
        // The button starts disabled and stays so until some validation succeeds.
        disableCreateUserButton();
    }

    private void initUserViews() {
        mEditTextBowflexUser = (EditText) findViewById(R.id.editTextBowflexUser);
        mButtonClearBowflexUser = (ImageButton) findViewById(R.id.buttonClearBowflexUser);
        mTxtViewEmailError = (TextView) findViewById(R.id.textViewEmailError);
        mButtonClearBowflexUser.setOnClickListener(this);
        setEditTextListeners(mEditTextBowflexUser, mButtonClearBowflexUser);
    }

    private void initPasswordViews() {
        mEditTextBowflexPassword = (EditText) findViewById(R.id.editTextBowflexPassword);
        mEditTextBowflexConfirmPassword = (EditText) findViewById(R.id.editTextBowflexRePassword);
        mButtonClearBowflexPassword = (ImageButton) findViewById(R.id.buttonClearBowflexPassword);
        mButtonClearBowflexConfirmPassword = (ImageButton) findViewById(R.id.buttonClearBowflexConfirmPassword);
        mButtonClearBowflexPassword.setOnClickListener(this);
        mButtonClearBowflexConfirmPassword.setOnClickListener(this);
        // One show-password toggle controls both password fields.
        findViewById(R.id.imageButtonShowPassword).setOnClickListener(this);
        mTxtViewConfirmPasswordError = (TextView) findViewById(R.id.textViewConfirmPasswordError);
        mTxtViewPasswordStatus = (TextView) findViewById(R.id.textViewPasswordStatus);

        setEditTextListeners(mEditTextBowflexPassword, mButtonClearBowflexPassword);
        setEditTextListeners(mEditTextBowflexConfirmPassword, mButtonClearBowflexConfirmPassword);
    }


    /**
     * Only the toolbar up arrow is handled, but true is returned for every item, so each menu
     * event is consumed even when no case matches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonClearBowflexUser:
                // Setting empty text fires the TextWatcher, which revalidates the field and hides
                // its clear button.
                mEditTextBowflexUser.setText("");
                break;
            case R.id.imageButtonShowPassword:
                changePasswordVisibility();
                break;
            case R.id.buttonClearBowflexPassword:
                mEditTextBowflexPassword.setText("");
                break;
            case R.id.buttonClearBowflexConfirmPassword:
                mEditTextBowflexConfirmPassword.setText("");
                // Also resets the error color left by setPasswordsDontMatchError; the watcher
                // revalidates the now-empty field.
                mEditTextBowflexConfirmPassword.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.containerButtonCreateUser:
                executeCreateUserAction();
                break;
            case R.id.textViewCreateUser:
                executeCreateUserAction();
                break;
        }
    }

    /**
     * Turns all three scope flags on so that any failing field draws its error. The button flag
     * lets onValidationSucceeded go on to the password match and the request.
     */
    private void executeCreateUserAction() {
        mValidateEmail = true;
        mValidatePassword = true;
        mValidateConfirmPassword = true;
        mIsValidationByCreateButton = true;
        mValidator.validate();
    }

    /**
     * Switches both fields together so they always share one mode. HideReturnsTransformationMethod
     * shows the characters, and PasswordTransformationMethod masks them.
     */
    public void changePasswordVisibility() {
        if (isChecked) {
            mEditTextBowflexPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEditTextBowflexConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            isChecked = false;
        } else {
            mEditTextBowflexPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mEditTextBowflexConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            isChecked = true;
        }
    }


    /**
     * Runs when every annotated field passes. The button is enabled even when the passwords
     * differ, since matching is tested only on a create-button validation; a keystroke validation
     * just restores the confirm text color.
     */
    @Override
    public void onValidationSucceeded() {
        mValidationSuccess = true;
        enableCreateUserButton();
        // The password status view is left as is here, since it may be showing the strength
        // message.
        hideErrorFields(mEditTextBowflexUser, mTxtViewEmailError);
        hideErrorFields(mEditTextBowflexConfirmPassword, mTxtViewConfirmPasswordError);
        if ((mEditTextBowflexPassword.getText().toString().equals(mEditTextBowflexConfirmPassword.getText().toString()) &&
                mIsValidationByCreateButton)) {
            // Disables and fades the button and shows the spinner before the request goes out;
            // showCreateUserButton brings the button back once a response arrives.
            hideCreateUserButton();
            createAccountBowflex();
            mEditTextBowflexConfirmPassword.setTextColor(this.getResources().getColor(R.color.black));
        } else if (!mEditTextBowflexPassword.getText().toString().equals(mEditTextBowflexConfirmPassword.getText().toString()) &&
                mIsValidationByCreateButton) {
            // Passwords differ on a create tap: the mismatch is shown on the confirm field and no
            // request is sent.
            setPasswordsDontMatchError();
        } else {
            mEditTextBowflexConfirmPassword.setTextColor(this.getResources().getColor(R.color.black));
        }
    }

    public void createAccountBowflex() {
        BowflexConnection bowflexConnection = BowflexConnection.getInstance(getBaseContext());
        CreateUserRequest createUserRequest = new CreateUserRequest(bowflexConnection);

        // The email is trimmed before sending but the password is sent exactly as typed.
        createUserRequest.doRequest(mEditTextBowflexUser.getText().toString().trim(), mEditTextBowflexPassword.getText().toString(), new Response() {
            @Override
            public void successful(JSONObject json) {
                showCreateUserButton(true, null);
            }

            @Override
            public void error(BowflexError bowflexError) {
                showCreateUserButton(false, bowflexError);
            }
        });
    }

    /**
     * commit writes the flag synchronously, so it is stored before the intent is sent.
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity in the task instead
     * of stacking a new one on top.
     */
    private void resumeSettingsSection() {
        mSettings.edit().putBoolean("SHOULD_SHOW_SETTINGS_SCREEN", true).commit();
        Intent intent = new Intent(BowflexCreateAccountActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Waits SHOW_BUTTON_DURATION (2000 ms) after the response before restoring the button and
     * acting on the result, so the spinner stays at least that long after any reply. Each call
     * creates a new Handler bound to the calling thread's Looper.
     */
    private void showCreateUserButton(final boolean userCreationSuccessful, final BowflexError error) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeCreateUserButtonAnimation();
                if (userCreationSuccessful) {
                    executeSuccessfulAction();
                } else {
                    executeUnsuccessfulAction(error);
                }
            }
        }, SHOW_BUTTON_DURATION);
    }

    /**
     * Re-enables the button and fades the label in over 2000 ms, twice the 1000 ms fade-out used
     * when the request started.
     */
    private void executeCreateUserButtonAnimation() {
        mCreateUserContainer.setEnabled(true);
        mTxtViewCreateUser.setEnabled(true);
        Util.executeViewFadeInAnimation(getApplicationContext(), SHOW_BUTTON_DURATION, mTxtViewCreateUser);
        mProgressBarCreateUser.setVisibility(View.GONE);
    }

    /**
     * Shows the success toast, starts the sync service, then leaves for MainActivity in that
     * order.
     */
    private void executeSuccessfulAction() {
        ToastUtil.createSuccessToast(this, getString(R.string.bowflex_account_successful), Toast.LENGTH_LONG).show();
        FitAppsSyncDataService.startSyncWithBowflexAction(this);
        resumeSettingsSection();
    }

    /**
     * Compares the error id with the EMAIL_IN_USE enum value. That case gets a dialog; every other
     * error gets a toast built from the service's message.
     */
    private void executeUnsuccessfulAction(BowflexError error) {
        if (error.getErrorId() == BowflexErrorEnum.EMAIL_IN_USE.getValue()) {
            showEmailInUseDialog();
        } else {
            ToastUtil.createIssueToast(this, buildErrorMessage(error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins the message and recommendation with a period and a space; for example, "Invalid data"
     * and "Check the fields" give "Invalid data. Check the fields".
     */
    private String buildErrorMessage(BowflexError error) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(error.getErrorMessage()).append(". ").append(error.getErrorRecommendation());
        return stringBuilder.toString();
    }

    private void showEmailInUseDialog() {
        AlertDialogUtil.buildSimpleAlertDialog(getString(R.string.bowflex_error_email_in_use), this);
    }

    private void hideCreateUserButton() {
        mCreateUserContainer.setEnabled(false);
        mTxtViewCreateUser.setEnabled(false);
        Util.executeViewFadeOutAnimation(getApplicationContext(), ANIMATION_DURATION, mTxtViewCreateUser);
        mProgressBarCreateUser.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the confirm field with a red message, text color and background. The text color stays
     * red until a later success, a clear tap or a keystroke validation resets it to black.
     */
    private void setPasswordsDontMatchError() {
        mTxtViewConfirmPasswordError.setVisibility(View.VISIBLE);
        mTxtViewConfirmPasswordError.setText(getString(R.string.bowflex_passwords_do_not_match));
        mEditTextBowflexConfirmPassword.setTextColor(getResources().getColor(R.color.bowflex_error_color));
        mEditTextBowflexConfirmPassword.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
        mEditTextBowflexConfirmPassword.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    /**
     * First clears every field that no longer appears in the error list, then draws errors only
     * for failed fields inside the current scope. The button is disabled on any failure, even one
     * outside the scope.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        mValidationSuccess = false;
        disableCreateUserButton();
        validateIfFieldIsFixed(errors, mEditTextBowflexUser, mTxtViewEmailError);
        validateIfFieldIsFixed(errors, mEditTextBowflexPassword, mTxtViewPasswordStatus);
        validateIfFieldIsFixed(errors, mEditTextBowflexConfirmPassword, mTxtViewConfirmPasswordError);

        for (ValidationError error : errors) {
            View view = error.getView();
            validateCreateAccountFieldsErrors(error, view, mValidateEmail, mValidatePassword, mValidateConfirmPassword);
        }
    }

    /**
     * Each view id matches at most one branch. A failed field whose scope flag is off is skipped,
     * which leaves whatever it showed before.
     */
    private void validateCreateAccountFieldsErrors(ValidationError error, View view, boolean validateEmail,
                                                   boolean validatePassword, boolean validateConfirmPassword) {
        if (view.getId() == mEditTextBowflexUser.getId() && validateEmail) {
            validateEmailField(error.getFailedRules(), (EditText) view);
        } else if (view.getId() == mEditTextBowflexConfirmPassword.getId() && validateConfirmPassword) {
            validatePasswordField(error.getFailedRules(), (EditText) view, mTxtViewConfirmPasswordError);
        } else if (view.getId() == mEditTextBowflexPassword.getId() && validatePassword) {
            validatePasswordField(error.getFailedRules(), (EditText) view, mTxtViewPasswordStatus);
        }
    }

    /**
     * A field counts as fixed when no error's view has its id. The password field is never cleared
     * here, so its status text keeps either the strength rating or an earlier error until
     * validatePassword replaces it.
     */
    private void validateIfFieldIsFixed(List<ValidationError> errors, EditText editText, TextView errorTextView) {
        boolean isFieldFixed = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            if (view instanceof EditText) {
                if (view.getId() == editText.getId()) {
                    isFieldFixed = false;
                }
            }
        }
        if (isFieldFixed && editText.getId() != mEditTextBowflexPassword.getId()) {
            hideErrorFields(editText, errorTextView);
        }
    }

    /**
     * Hides the message but keeps its layout space (INVISIBLE, not GONE), then restores the normal
     * background and padding.
     */
    private void hideErrorFields(EditText editText, TextView errorTextView) {
        errorTextView.setVisibility(View.INVISIBLE);
        editText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_text_regular_background, null));
        editText.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    /**
     * The required check comes first, so when both the NotEmpty and Email rules fail, the user
     * sees the required message. A failure listing neither rule changes nothing.
     */
    private void validateEmailField(List<Rule> failedRules, EditText view) {
        if (isFieldEmpty(failedRules)) {
            mTxtViewEmailError.setVisibility(View.VISIBLE);
            mTxtViewEmailError.setText(getString(R.string.bowflex_field_required));
            view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            view.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        } else if (emailInvalidFormat(failedRules)) {
            mTxtViewEmailError.setVisibility(View.VISIBLE);
            mTxtViewEmailError.setText(getString(R.string.bowflex_email_invalid_format));
            view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            view.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        }
    }

    /**
     * Sets the text color as well, because the status view may still carry a strength color. A
     * PasswordRule failure shows the seven-character message, and any other failure leaves the
     * views unchanged.
     */
    private void validatePasswordField(List<Rule> failedRules, EditText editTextView, TextView errorTextView) {
        if (isFieldEmpty(failedRules)) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(getString(R.string.bowflex_field_required));
            errorTextView.setTextColor(getResources().getColor(R.color.bowflex_error_color));
            editTextView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            editTextView.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        } else if (notMinimumCharactersRequired(failedRules)) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(getString(R.string.bowflex_seven_characters_minimum));
            errorTextView.setTextColor(getResources().getColor(R.color.bowflex_error_color));
            editTextView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background, null));
            editTextView.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        }
    }

    /**
     * Returns on the first NotEmptyRule found; an empty list gives false.
     */
    private boolean isFieldEmpty(List<Rule> failedRules) {
        for (Rule rule : failedRules) {
            if (rule instanceof NotEmptyRule) {
                return true;
            }
        }
        return false;
    }

    private boolean notMinimumCharactersRequired(List<Rule> failedRules) {
        for (Rule rule : failedRules) {
            if (rule instanceof PasswordRule) {
                return true;
            }
        }
        return false;
    }

    private boolean emailInvalidFormat(List<Rule> failedRules) {
        for (Rule rule : failedRules) {
            if (rule instanceof EmailRule) {
                return true;
            }
        }
        return false;
    }

    /**
     * Greys the container and disables both tap targets, so taps on the container or its label are
     * ignored until enableCreateUserButton runs.
     */
    private void disableCreateUserButton() {
        mCreateUserContainer.setBackgroundColor(getResources().getColor(R.color.bowflex_button_disabled_color));
        mCreateUserContainer.setEnabled(false);
        mTxtViewCreateUser.setEnabled(false);
    }

    private void enableCreateUserButton() {
        mCreateUserContainer.setBackgroundColor(getResources().getColor(R.color.bowflex_button_color));
        mCreateUserContainer.setEnabled(true);
        mTxtViewCreateUser.setEnabled(true);
    }
}
