/*
 * Collects the credentials, runs LoginAsyncTask and turns its answer into a session or an error.
 * The activity and its inner task share the error label, the login button and the progress bar:
 * onPreExecute clears and disables them, and onPostExecute restores them before it branches on the
 * result. A null result means no network, and an empty or plain-text result is shown as an error.
 * A JSON object is stored and opens the next screen, and a parse or storage failure shows
 * login_failed.
 */
package com.dorravio.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravio.mobile.R;
import com.dorravio.mobile.database.FormDbHelper;
import com.dorravio.mobile.fragment.MyAppIntro;
import com.dorravio.mobile.jsonconverter.UserJson2Java;
import com.dorravio.mobile.model.User;
import com.dorravio.mobile.sharedpreference.UserSessionManager;
import com.dorravio.mobile.util.UtilHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Login screen. Posts the typed user name and password with this install's id to mobile/login.
 * A user JSON answer stores the user, creates the session and opens the tutorial on the first
 * launch, else Settings. Any other answer is shown and no session is made.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private EditText username, password;
    private Button login;
    private TextView error;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);

        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        login = (Button) findViewById(R.id.login_button);
        error = (TextView) findViewById(R.id.login_error);
        bar = (ProgressBar) findViewById(R.id.login_progress);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed but the password is kept as typed, so spaces count as part
                // of the password, and a password of only spaces passes the empty check.
                String name = username.getText().toString().trim();
                String pass = password.getText().toString();
                if (name.isEmpty() || pass.isEmpty()) {
                    showError(getString(R.string.login_empty));
                    return;
                }
                new LoginAsyncTask(LoginActivity.this, getString(R.string.host_url), name, pass).execute();
            }
        });
    }

    /**
     * Shows the same message twice, in the label below the form and as a long toast centred on
     * screen.
     */
    private void showError(String message) {
        error.setText(message);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Result is the server's answer, or null when there is no network.
     */
    public class LoginAsyncTask extends AsyncTask<String, String, String> {
        private Context context;
        private String serverUrl, userName, pass;

        public LoginAsyncTask(Context context, String host, String userName, String pass) {
            this.context = context;
            // host must already end with a slash.
            this.serverUrl = host + "mobile/login";
            this.userName = userName;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error.setText("");
            // While the request runs, the button stays disabled, so a second tap cannot start
            // another task before onPostExecute enables it again.
            login.setEnabled(false);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The thread that sends the request runs with every StrictMode check turned off.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Null means no network, which is kept apart from a failed call. A failed call returns
            // "" and is shown as login_failed.
            if (!UtilHelper.isConnected(context))
                return null;
            OkHttpClient client = new OkHttpClient();
            try {
                // If extendedClient throws, the plain client made above is used.
                client = UtilHelper.extendedClient(client, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FormBody data = new FormBody.Builder()
                    .add("username", userName)
                    .add("password", pass)
                    .add("host", UtilHelper.getDeviceId(context))
                    .build();
            // UtilHelper.requestbuilder gives the base request, and the login URL and the form
            // body are set on it here.
            Request request = UtilHelper.requestbuilder(context).url(serverUrl).post(data).build();
            String jsonData;
            try {
                Response response = client.newCall(request).execute();
                jsonData = response.body().string();
                response.body().close();
                Log.d(TAG, response.code() + " testing response " + jsonData);
            } catch (Exception e) {
                e.printStackTrace();
                // For example, a timeout gives "", which trims to empty, fails the "{" test and
                // shows login_failed.
                jsonData = "";
            }
            return jsonData;
        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);
            login.setEnabled(true);
            if (result == null) {
                showError(getString(R.string.login_no_network));
                return;
            }
            // Only a user object starts with "{"; the plain-text answers (UtilHelper's
            // INVALID_USERNAME, INVALID_PASSWORD, EXPIRED_LOGIN, ACCOUNT_INUSE) are shown as they are.
            if (!result.trim().startsWith("{")) {
                showError(result.trim().isEmpty() ? getString(R.string.login_failed) : result.trim());
                return;
            }
            try {
                User user = new UserJson2Java(result).getUser();
                try {
                    // The helper is released in finally, so a failing createOrUpdate still
                    // releases it. The error then reaches the outer catch, shows login_failed, and
                    // no session is created.
                    OpenHelperManager.getHelper(context, FormDbHelper.class).getUserDao().createOrUpdate(user);
                } finally {
                    OpenHelperManager.releaseHelper();
                }
                UserSessionManager session = new UserSessionManager(context);
                // The session keeps the user name and password as typed, together with the full
                // name and user id from the server's answer.
                session.createUserLoginSession(userName, pass, user.getFullName(), user.getUserId());
                Intent i;
                // isFirstLaunch picks the screen: MyAppIntro on the first launch, otherwise
                // Settings marked as coming from "splash".
                if (session.isFirstLaunch()) {
                    i = new Intent(LoginActivity.this, MyAppIntro.class);
                } else {
                    i = new Intent(LoginActivity.this, SettingsActivity.class);
                    i.putExtra("from", "splash");
                }
                startActivity(i);
                // finish() removes the login screen, so Back from the next screen does not return
                // to it.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                showError(getString(R.string.login_failed));
            }
            // This line runs after a successful login and after a failure caught above, but not
            // after the early returns for no network or a plain-text answer.
            Log.d(TAG, "login done");
        }
    }
}
