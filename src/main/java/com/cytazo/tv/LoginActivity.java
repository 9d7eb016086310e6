package com.cytazo.tv;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends Activity {

    // UI references.
    private EditText mUsernameView;
    private EditText mPasswordView;
    TVServices tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Shared instance owned by MainActivity; the form is pre-filled from its mUser/mPass and a
        // successful login writes back into the same fields.
        tv = MainActivity.GetTvServices();

        // Set up the login form.
        mUsernameView = (EditText) findViewById(R.id.username);

        mPasswordView = (EditText) findViewById(R.id.password);
        mUsernameView.requestFocus();
        mUsernameView.setText(tv.mUser);
        mPasswordView.setText(tv.mPass);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Digit keys on the user name field are appended through setTextString and consumed, so
        // default input handling does not insert them a second time. DEL is consumed without
        // changing the text, and any other key falls through to default handling.
        mUsernameView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
               // A press sends a down and an up event: only the down types the digit.
               if (event.getAction() != KeyEvent.ACTION_DOWN)
                   return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 || keyCode == KeyEvent.KEYCODE_DEL;
               switch (keyCode) {
                    case KeyEvent.KEYCODE_0:
                        setTextString("0");
                        break;
                   case KeyEvent.KEYCODE_1:
                        setTextString("1");
                        return true;
                    case KeyEvent.KEYCODE_2:
                        setTextString("2");
                        return true;
                    case KeyEvent.KEYCODE_3:
                        setTextString("3");
                        return true;
                    case KeyEvent.KEYCODE_4:
                        setTextString("4");
                        return true;
                    case KeyEvent.KEYCODE_5:
                        setTextString("5");
                        return true;
                    case KeyEvent.KEYCODE_6:
                        setTextString("6");
                        return true;
                    case KeyEvent.KEYCODE_7:
                        setTextString("7");
                        return true;
                    case KeyEvent.KEYCODE_8:
                        setTextString("8");
                        return true;
                    case KeyEvent.KEYCODE_9:
                        setTextString("9");
                        return true;
                    case KeyEvent.KEYCODE_DEL:
                        return true;
                    default:
                        return false;
               }
               // Reached only from KEYCODE_0's break, so every digit key returns true.
               return true;
            }
        });
    }
    /**
     * Appends txt to the user name field and moves the cursor to the end.
     */
    public void setTextString(String txt){
        String cTxt = mUsernameView.getText().toString();
        mUsernameView.setText(cTxt+txt);
        mUsernameView.setSelection(mUsernameView.getText().length());
    }
    /**
     * Validates the login form and stores the entered credentials.
     * If there are form errors (invalid password, missing user name), the
     * errors are presented and nothing is stored.
     */
    private void attemptLogin() {

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        // Both checks always run so that both errors are shown. focusView ends on the last failing
        // field checked, so the user name field wins when both fail.
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a non-empty user name.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            tv.saver.SaveUserPass(username, password);
            tv.mUser = username;
            tv.mPass = password;
            // Replaces the ERROR_OPENED_LOGINPAGE state that MainActivity set before opening this
            // screen.
            tv.state = TVServices.TV_EMPTY_DATA;
            finish();
        }
    }


    /**
     * An empty password is never checked here; a non-empty one needs at least 5 characters, so
     * "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

}
