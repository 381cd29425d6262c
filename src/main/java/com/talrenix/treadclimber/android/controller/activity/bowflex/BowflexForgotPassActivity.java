/*
 * Runs a password-reset screen in which the user enters an email address, which Saripaar validates
 * against the @Email and @NotEmpty annotations. Validation runs on every text change, keeping the
 * send control enabled only while the address is valid. It also runs when the user taps send or
 * presses the keyboard's send action, and then also sends a ForgotPasswordRequest. A successful
 * request shows a toast and closes the screen. A failed one restores the send control after a
 * delay and shows an error.
 */
package com.talrenix.treadclimber.android.controller.activity.bowflex;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.rule.EmailRule;
import com.mobsandgeeks.saripaar.rule.NotEmptyRule;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.util.ToastUtil;
import com.talrenix.treadclimber.android.util.Util;

import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.request.user.ForgotPasswordRequest;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONObject;

/**
 * Acts as its own click listener and validation listener, so both the send taps and the validator
 * results come back into this class.
 */
public class BowflexForgotPassActivity extends BaseActivity implements View.OnClickListener, Validator.ValidationListener {

    private Toolbar mToolbar;
    private TextView mTxtViewToolbarTitle;
    /**
     * Saripaar reads these annotations from this field each time validate() runs, so both rules
     * apply to the current text.
     */
    @Email
    @NotEmpty
    private EditText mEditTextBowflexUser;
    private TextView mTxtViewSend;
    private TextView mTxtViewEmailError;
    private ImageButton mButtonClearBowflexUser;
    private RelativeLayout mSendButtonContainer;
    /**
     * Set to true before every validation in this class; onValidationFailed passes it on to decide
     * whether the field's error text is shown.
     */
    private boolean mValidateEmail;
    private Validator mValidator;
    private int mEditTextPadding;
    /**
     * Replaced by a new Handler on each failed request, which then posts the delayed restore of
     * the send control.
     */
    private Handler mHandler;
    /**
     * Used both as the delay before the send control comes back after a failure and as the length
     * of its fade-in.
     */
    private static final int SHOW_BUTTON_DURATION = 2000;
    /**
     * Separates a validation started by a send action, which may send a request, from one started
     * by typing, which only updates the controls.
     */
    private boolean mIsValidationBySendButton;
    // True from sending a request until it fails, so the send action sends no second request.
    private boolean mIsRequestInProgress;
    private ProgressBar mProgressBarSend;
    /**
     * Length of the send label's fade-out while a request is running.
     */
    private static final int ANIMATION_DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bowflex_forgot_pass);

        // The validator is created before the views, because the text listeners added in initViews
        // call mValidator.validate() as soon as the text changes.
        setupToolbar();
        initValidator();
        initViews();
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The home-as-up arrow is handled in onOptionsItemSelected, which goes back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mTxtViewToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mTxtViewToolbarTitle.setText(getString(R.string.bowflex_forgot_password));
    }

    private void initValidator() {
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        mValidateEmail = true;
        mIsValidationBySendButton = false;
    }

    private void initViews() {
        // The edit text padding is kept to apply the same padding when an error is shown.
        mEditTextPadding = (int) getResources().getDimension(R.dimen.bowflex_edit_text_padding);
        mSendButtonContainer = (RelativeLayout) findViewById(R.id.containerSendButton);
        mTxtViewSend = (TextView) findViewById(R.id.textViewSend);
        mProgressBarSend = (ProgressBar) findViewById(R.id.progressBarSend);
        // The filter tints the spinner's indeterminate drawable with the connection progress
        // colour.
        mProgressBarSend.getIndeterminateDrawable().setColorFilter(getResources().
                        getColor(R.color.connection_progress_bar_color),
                android.graphics.PorterDuff.Mode.SRC_ATOP);
        mTxtViewEmailError = (TextView) findViewById(R.id.textViewEmailError);
        mEditTextBowflexUser = (EditText) findViewById(R.id.editTextBowflexUser);
        mButtonClearBowflexUser = (ImageButton) findViewById(R.id.buttonClearBowflexUser);
        mButtonClearBowflexUser.setOnClickListener(this);
        mSendButtonContainer.setOnClickListener(this);
        mTxtViewSend.setOnClickListener(this);
        setEditTextListeners(mEditTextBowflexUser, mButtonClearBowflexUser);
        setEmailEditTextActionListener();
        // The send control starts disabled and stays so until a text change produces a valid
        // address.
        disableSendButton();
}

    private void setEmailEditTextActionListener() {
        mEditTextBowflexUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's send key takes the same path as tapping the send control,
                // including the validation gate before any request.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    executeForgotPasswordAction();
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void setEditTextListeners(final EditText editText, final ImageButton imageButton) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The id check limits validation to the email field, although this watcher could
                // be attached to another edit text.
                if (editText.getId() == mEditTextBowflexUser.getId()) {
                    validateEmail();
                }
            }

            @Override
            public void afterTextChanged(Editable editTextString) {
                // The clear button is shown only while the field has text, so clearing it with
                // that button hides the button again.
                if (editTextString.toString().length() == 0) {
                    imageButton.setVisibility(View.INVISIBLE);
                } else {
                    imageButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void validateEmail() {
        // Marks this as a typing validation, so success only updates the controls and sends
        // nothing.
        mValidateEmail = true;
        mIsValidationBySendButton = false;
        mValidator.validate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so no menu item is passed on after this handler.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonClearBowflexUser:
                // Setting empty text fires the text watcher, which hides the clear button and
                // validates again; the empty field then fails NotEmpty and the send control is
                // disabled.
                mEditTextBowflexUser.setText("");
                break;
            // The container and its label both start the same action, so a tap on either part of
            // the button works.
            case R.id.containerSendButton:
                executeForgotPasswordAction();
                break;
            case R.id.textViewSend:
                executeForgotPasswordAction();
                break;
        }
    }

    private void executeForgotPasswordAction() {
        mValidateEmail = true;
        // Marks the validation as started by a send action, so onValidationSucceeded may send the
        // request.
        mIsValidationBySendButton = true;
        mValidator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        // Called after every passing validation, typed or sent, so the control tracks the current
        // text.
        enableSendButton();
        hideErrorFields(mEditTextBowflexUser, mTxtViewEmailError);
        // A request goes out only for a send-triggered pass while no other request is running, for
        // example one send followed by a second tap during the call gives one request.
        if (mIsValidationBySendButton && !mIsRequestInProgress) {
            mIsRequestInProgress = true;
            hideForgotButton();
            forgotPasswordBowflex();
        }
    }

    private void hideForgotButton() {
        // Both parts of the button are disabled while the label fades out and the spinner shows,
        // so the request runs with no active send control.
        mSendButtonContainer.setEnabled(false);
        mTxtViewSend.setEnabled(false);
        Util.executeViewFadeOutAnimation(getApplicationContext(), ANIMATION_DURATION, mTxtViewSend);
        mProgressBarSend.setVisibility(View.VISIBLE);
    }

    public void forgotPasswordBowflex() {
        BowflexConnection connection = BowflexConnection.getInstance(getBaseContext());
        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(connection);
        // The address is sent exactly as typed, with no trimming, once validation has passed.
        forgotPasswordRequest.doRequest(mEditTextBowflexUser.getText().toString(), new Response() {
            @Override
            public void successful(JSONObject response) {
                executeSuccessfulAction();
            }

            @Override
            public void error(BowflexError error) {
                // The flag is cleared at once on failure, although the send control only comes
                // back after the delay in showSendButton.
                mIsRequestInProgress = false;
                showSendButton(true, error);
            }
        });
    }

    private void executeSuccessfulAction() {
        ToastUtil.createSuccessToast(this, getString(R.string.bowflex_pass_sent_successful
        ), Toast.LENGTH_LONG).show();
        // Closing the activity on success means no button state has to be restored.
        finish();
    }

    private void showSendButton(final boolean loginUnsuccessful, final BowflexError error) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeSendButtonAnimation();
                // The shown caller always passes true, so after the delay the error is shown
                // together with the restored button.
                if (loginUnsuccessful) {
                    executeUnsuccessfulAction(error);
                }
            }
        }, SHOW_BUTTON_DURATION);
    }

    private void executeSendButtonAnimation() {
        mSendButtonContainer.setEnabled(true);
        mTxtViewSend.setEnabled(true);
        Util.executeViewFadeInAnimation(getApplicationContext(), SHOW_BUTTON_DURATION, mTxtViewSend);
        // GONE removes the spinner from the layout, while hideForgotButton made it VISIBLE.
        mProgressBarSend.setVisibility(View.GONE);
    }

    private void executeUnsuccessfulAction(BowflexError error) {
        // An unregistered address gets field styling and a fixed message; all other errors show
        // the server's own text.
        if (error.getErrorId() == BowflexErrorEnum.EMAIL_NOT_REGISTERED.getValue()) {
            setEmailError();
            ToastUtil.createIssueToast(this,
                    getString(R.string.bowflex_error_email_not_found), Toast.LENGTH_LONG).show();
        } else {
            ToastUtil.createIssueToast(this, buildErrorMessage(error),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String buildErrorMessage(BowflexError error) {
        StringBuilder stringBuilder = new StringBuilder();
        // Joins message and recommendation with ". ", for example "Request failed" and "Try again"
        // give "Request failed. Try again".
        stringBuilder.append(error.getErrorMessage()).append(". ")
                .append(error.getErrorRecommendation());
        return stringBuilder.toString();
    }

    private void setEmailError() {
        // Unlike validateEmailField, this also turns the text red; hideErrorFields later sets it
        // back to black.
        mEditTextBowflexUser.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.error_edit_text_background, null));
        mEditTextBowflexUser.setTextColor(getResources().getColor(R.color.bowflex_error_color));
        // The padding is applied again after the background change so the field keeps its normal
        // spacing in the error state.
        mEditTextBowflexUser.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Any failure disables the send control, so the request path in onValidationSucceeded is
        // not reached.
        disableSendButton();
        // Errors are cleared first when the field has no error in the list, and then the errors
        // that remain are drawn.
        validateIfFieldIsFixed(errors, mEditTextBowflexUser, mTxtViewEmailError);
        for (ValidationError error : errors) {
            View view = error.getView();
            validateLoginFieldsErrors(error, view, mValidateEmail);
        }
    }

    private void validateLoginFieldsErrors(ValidationError error, View view, boolean validateEmail) {
        if (view.getId() == mEditTextBowflexUser.getId() && validateEmail) {
            validateEmailField(error.getFailedRules(), (EditText) view);
        }
    }

    private void validateIfFieldIsFixed(List<ValidationError> errors, EditText editText, TextView errorTextView) {
        boolean isFieldFixed = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            if (view instanceof EditText) {
                // Errors are matched by view id, so only an error on this edit text counts as the
                // field still being wrong.
                if (view.getId() == editText.getId()) {
                    isFieldFixed = false;
                }
            }
        }
        if (isFieldFixed) {
            hideErrorFields(editText, errorTextView);
        }
    }

    /**
     * Returns the field to its normal look: hidden error text, regular background, black text and
     * the stored vertical padding.
     */
    private void hideErrorFields(EditText editText, TextView errorTextView) {
        errorTextView.setVisibility(View.INVISIBLE);
        editText.setBackground(ResourcesCompat.getDrawable(getResources(),
                R.drawable.edit_text_regular_background, null));
        editText.setTextColor(getResources().getColor(R.color.black));
        editText.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
    }

    private void validateEmailField(List<Rule> failedRules, EditText view) {
        // The empty check comes first, so an empty field, where NotEmpty and Email can both fail,
        // shows "field required" rather than the format message.
        if (isFieldEmpty(failedRules)) {
            mTxtViewEmailError.setVisibility(View.VISIBLE);
            mTxtViewEmailError.setText(getString(R.string.bowflex_field_required));
            view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background,
                    null));
            // Vertical padding only; left and right are set to zero, as in every other padding
            // call in this class.
            view.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        } else if (emailInvalidFormat(failedRules)) {
            mTxtViewEmailError.setVisibility(View.VISIBLE);
            mTxtViewEmailError.setText(getString(R.string.bowflex_email_invalid_format));
            view.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.error_edit_text_background,
                    null));
            view.setPadding(0, mEditTextPadding, 0, mEditTextPadding);
        }
    }

    /**
     * Returns true as soon as any failed rule is a NotEmptyRule; an empty list gives false.
     */
    private boolean isFieldEmpty(List<Rule> failedRules) {
        for (Rule rule : failedRules) {
            if (rule instanceof NotEmptyRule) {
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
     * The button colour changes along with the enabled state, so the disabled look matches the
     * control not taking taps.
     */
    private void disableSendButton() {
        mSendButtonContainer.setBackgroundColor(getResources().getColor(R.color.bowflex_button_disabled_color));
        mSendButtonContainer.setEnabled(false);
        mTxtViewSend.setEnabled(false);
    }

    private void enableSendButton() {
        mSendButtonContainer.setBackgroundColor(getResources().getColor(R.color.bowflex_button_color));
        mSendButtonContainer.setEnabled(true);
        mTxtViewSend.setEnabled(true);
    }
}
