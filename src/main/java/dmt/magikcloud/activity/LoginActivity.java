/*
 * Shows the login form with each field refilled from the saved settings. On Login it checks that
 * none is empty, then hands all three, as typed, to Handler.authentication. Sign up opens
 * SignupActivity instead. What follows a login, success or failure, happens inside Handler.
 */
package dmt.magikcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.storage.SharedPreferencesStorage;

/**
 * The launcher screen: username, password and server URL, prefilled from the last login.
 * Handler.authentication opens MainActivity on success, and Handler returns here when a session
 * has expired.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private TextView username;
    private TextView password;
    private TextView url;
    private Button loginBtn;
    private Button signupBtn;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        username = (TextView) findViewById(R.id.username);
        // A key never saved reads as "", so on a first launch the three fields start empty.
        username.setText(SharedPreferencesStorage.getStringValue(this, "USERNAME"));
        password = (TextView) findViewById(R.id.password);
        password.setText(SharedPreferencesStorage.getStringValue(this, "PASSWORD"));
        url = (TextView) findViewById(R.id.url);
        url.setText(SharedPreferencesStorage.getStringValue(this, "URL"));

        loginBtn = (Button) findViewById(R.id.login);
        // Both buttons share this activity as listener, and onClick tells them apart by comparing
        // the clicked view with these fields.
        loginBtn.setOnClickListener(this);
        signupBtn = (Button) findViewById(R.id.signup);
        signupBtn.setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v == loginBtn) {
            // The checks run in order and stop at the first empty field. With username and
            // password both empty, only the username is marked and nothing is sent. Text is not
            // trimmed, so a single space passes.
            if (username.getText().toString().length() == 0) {
                username.setError("Please fill in the username and try again");
            } else if (password.getText().toString().length() == 0) {
                password.setError("Please fill in the password and try again");
            } else if (url.getText().toString().length() == 0) {
                url.setError("Please fill in the server URL and try again");
            } else {
                Handler.authentication(this, username.getText().toString(), password.getText().toString(),
                        url.getText().toString());
            }
        } else if (v == signupBtn) {
            startActivity(new Intent(this, SignupActivity.class));
        }
    }
}
