/*
 * Runs the login screen. onCreate inflates activity_login, binds the input fields and the submit
 * view, sends submit clicks to submitLogin and then lets MilariaMacAuth set up its MAC view on
 * this activity. submitLogin saves the credentials, asks MilariaSyncHelper for the layout config
 * with the username and the device MAC, and replaces this screen with DashboardActivity.
 */
package cydarex.apksrebrand.smarters.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.melmedor.rrhdsm.MilariaSyncHelper;
import br.melmedor.rrhdsm.R;

public class LoginActivity extends Activity {

    EditText nameInput;
    /**
     * The input fields are package-private because LoginActivityTest reads and sets them directly.
     */
    EditText usernameInput;
    EditText passwordInput;
    View rl_bt_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        nameInput = findViewById(R.id.et_name);
        usernameInput = findViewById(R.id.et_username);
        passwordInput = findViewById(R.id.et_password);
        rl_bt_submit = findViewById(R.id.rl_bt_submit);
        rl_bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLogin();
            }
        });
        MilariaMacAuth.initLoginMacView(this);
    }

    // Salva o login, busca a configuração do layout e abre o dashboard
    void submitLogin() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Values are checked after trimming, so a field of only spaces counts as empty: a toast is
        // shown and nothing is saved or started.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Preencha usuário e senha.", Toast.LENGTH_SHORT).show();
            return;
        }
        getSharedPreferences("loginPrefs", MODE_PRIVATE).edit()
                .putString("username", username)
                .putString("password", password)
                .apply();
        // Nothing waits for this call; in the tests its work finishes on a worker thread that they
        // join after the dashboard has already been started.
        MilariaSyncHelper.fetchLayoutConfig(this, username, MilariaMacAuth.getMacAddress(this));
        startActivity(new Intent(this, DashboardActivity.class));
        // Finishing removes the login screen, so Back from the dashboard does not return to it.
        finish();
    }
}
