/*
 * Reads the trimmed code from the field and passes it to DatabaseHelper.addOrg. On success it
 * parses data.user into a User before storing anything. It then records the organisation name
 * against its auth token and saves the user. Finally it opens HomeActivity with the back stack
 * cleared. Errors arrive through DatabaseHelper.errorMessage in a non-cancelable dialog.
 */
package com.fendavel.obviouschoice.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.Classes.User;
import com.fendavel.obviouschoice.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device with an organisation's registration code. On success the registration and
 * the user are stored and home opens in a fresh task; on an error the server's message is shown.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Button registerButton = findViewById(R.id.registerButton);
        registerButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf"));
    }

    public void registerButtonPressed(View view) {
        // Trimmed so that spaces pasted around the code are not sent.
        String registrationCode = ((EditText)findViewById(R.id.registrationCodeField)).getText().toString().trim();

        DatabaseHelper.getInstance().addOrg(registrationCode, new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Every field is read before anything is stored, so a missing key throws,
                    // stores nothing and leaves this screen open.
                    JSONObject data = response.getJSONObject("data");
                    JSONObject userJSON = data.getJSONObject("user");

                    User user = new User();
                    user.setOrgUserId(userJSON.getInt("org_user_id"));
                    user.setTitle(userJSON.getString("title"));
                    user.setFirstName(userJSON.getString("first_name"));
                    user.setLastName(userJSON.getString("last_name"));
                    user.setEmail(userJSON.getString("email"));
                    user.setTimezone(userJSON.getString("timezone"));

                    // The organisation name becomes the key that PreferencesActivity and the home
                    // list show, and the auth token its value.
                    DatabaseHelper.getInstance().addRegistration(data.getString("organization_name"), data.getString("auth_token"));
                    DatabaseHelper.getInstance().saveUserLocally(user);

                    Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
                    // Clearing the task means Back from home does not return here or to any screen
                    // opened before.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                new AlertDialog.Builder(RegisterActivity.this)
                        .setTitle("Error")
                        .setMessage(DatabaseHelper.errorMessage(error))
                        .setCancelable(false)
                        .setPositiveButton("Okay", null)
                        .create()
                        .show();
            }
        });
    }
}
