/*
 * Collects a username and password and registers them with a remote service through
 * Handler.signup. The username field is filled from the phone number, the password and URL fields
 * from saved preferences, and the URL field is hidden. A tap on the sign-up button checks both
 * fields, then runs the request on a background thread while a non-cancellable progress dialog is
 * shown. The reply text decides which toast appears, and the activity closes only on an OK reply.
 */
package dmt.magikcloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import dmt.magikcloud.util.PhoneManager;

public class SignupActivity extends Activity implements View.OnClickListener {
    private TextView username;
    private TextView password;
    private TextView url;
    private Button signupBtn;
    /**
     * Self reference used inside the anonymous runnables, where this would name the runnable.
     */
    private Activity activity;
    /**
     * Progress dialog shared by the request thread and the UI callbacks. Each callback checks
     * isShowing before acting on it.
     */
    private AlertDialog dialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signup);

        username = (TextView) findViewById(R.id.username);
        username.setText(SharedPreferencesStorage.getStringValue(this, "USERNAME"));
        username.setText(PhoneManager.getMsisdn(this));

        password = (TextView) findViewById(R.id.password);
        password.setText(SharedPreferencesStorage.getStringValue(this, "PASSWORD"));
        url = (TextView) findViewById(R.id.url);
        url.setText(SharedPreferencesStorage.getStringValue(this, "URL"));
        // The URL is loaded but hidden. The request below sends to its own fixed address, not the
        // value in this field.
        url.setVisibility(View.GONE);
        signupBtn = (Button) findViewById(R.id.signup);
        signupBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fade transition is applied both here and in finish, so leaving this screen fades.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onClick(View v) {
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~onClick");
        if (v == signupBtn) {
            // Validation stops at the first empty field, shows the error on that field, and sends
            // nothing.
            if (username.getText().toString().length() == 0) {
                username.setError("Please fill in the username and try again");
            } else if (password.getText().toString().length() == 0) {
                password.setError("Please fill in the password and try again");
            } else {
                // The network call must stay off the UI thread. This thread builds the dialog,
                // posts its display to the UI thread, and then calls Handler.signup.
                Thread thr = new Thread(
                        new Runnable() {
                            public void run() {
                                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                dialogBuilder.setTitle("Magik Cloud");
                                View view = activity.getLayoutInflater().inflate(R.layout.sign_in_dialog, null);
                                ((TextView) view.findViewById(R.id.title_label)).setText("Sign up processing...");
                                dialogBuilder.setView(view);
                                dialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int which) {
                                        dlg.cancel();
                                    }
                                });
                                // Posted before the request, so the result callbacks, which are
                                // posted later from this same thread, run after dialog has been
                                // assigned.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog = dialogBuilder.create();
                                        // Not cancellable, so Back and outside taps are ignored;
                                        // only the Cancel button dismisses it.
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                });

                                try {
                                    // Both a null reply and any thrown exception end in a failure
                                    // toast.
                                    byte[] response = Handler.signup(activity, username.getText().toString(), password.getText().toString(),
                                            "https://service.example/mobile/reg.jsp");

                                    if (response != null) {
                                        // The reply bytes are decoded with the default charset and
                                        // trimmed, then matched case-insensitively.
                                        final String data = new String(response).trim();


                                        System.out.println("~~~~~~~~~~~~~~~~~Sign up data = " + data);

                                        // Success requires the reply to start with OK, for example
                                        // "ok done". The toast and finish run only while the
                                        // dialog is still showing. If the user has pressed Cancel,
                                        // the result is dropped and the screen stays open.
                                        if (data.toUpperCase().startsWith("OK")) {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (dialog.isShowing()) {
                                                        if (dialog.isShowing()) {
                                                            dialog.cancel();
                                                        }

                                                        Toast toast = Toast.makeText(activity, "Sign up successed", 2000);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();

                                                        activity.finish();
                                                    }
                                                }
                                            });
                                        } else if (data.toUpperCase().indexOf("ERR") > -1) {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (dialog.isShowing()) {
                                                        if (dialog.isShowing()) {
                                                            dialog.cancel();
                                                        }
                                                        Toast toast = Toast.makeText(activity, data.substring(3).trim(), 2000);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Any other reply text counts as a generic failure.
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (dialog.isShowing()) {
                                                        dialog.cancel();
                                                    }
                                                    Toast toast = Toast.makeText(activity, "Sign up failed", 2000);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                }
                                            });
                                        }
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (dialog.isShowing()) {
                                                    dialog.cancel();
                                                }
                                                Toast toast = Toast.makeText(activity, "Sign up failed", 2000);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Exceptions from the request or from handling the reply also
                                    // end in a failure toast, which asks the user to try again
                                    // later.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (dialog.isShowing()) {
                                                dialog.cancel();
                                            }
                                            Toast toast = Toast.makeText(activity, "Sign up failed.\nPlease try again later.", 2000);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        }
                );
                thr.start();
            }
        }
    }
}
