/*
 * Loads the user's notification preferences into labels and switches, lets them be edited, and
 * sends them back on save. Timezones are picked from a hidden list of every ID the JVM knows. The
 * time is picked in a 24-hour dialog that writes "HH:MM" back to the same label it reads from. The
 * device's registrations are listed by name; removing, logging out and saving each go to the
 * server first and change local state only on success. A failed request shows the server's message
 * in a dialog.
 */
package com.fendavel.obviouschoice.Activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The user's notification preferences, loaded from and saved to the server, and the device's
 * registrations: remove one, add another, or log out.
 */
public class PreferencesActivity extends AppCompatActivity implements RegistrationRecyclerViewAdapter.OnListFragmentInteractionListener {

    /**
     * Listed in this order by the timezone list, so the index it reports maps straight back into
     * this array.
     */
    private final String[] timezones = TimeZone.getAvailableIDs();
    /**
     * The organisation names shared by reference with the registration adapter; changes here must
     * be followed by notifyDataSetChanged.
     */
    private ArrayList<String> registrations = new ArrayList<>();
    private RegistrationRecyclerViewAdapter registrationRecyclerViewAdapter;
    private TextView timezoneLabel, notificationTimeLabel;
    private SwitchCompat emailNotificationSwitch, pushNotificationSwitch;
    private RecyclerView timezoneRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf");
        ((Button)findViewById(R.id.saveButton)).setTypeface(boldFont);
        ((Button)findViewById(R.id.addOrganizationButton)).setTypeface(boldFont);
        ((Button)findViewById(R.id.logoutButton)).setTypeface(boldFont);

        timezoneLabel = findViewById(R.id.timezoneValueLabel);
        notificationTimeLabel = findViewById(R.id.notificationTimeLabel);
        emailNotificationSwitch = findViewById(R.id.emailNotificationSwitch);
        pushNotificationSwitch = findViewById(R.id.pushNotificationSwitch);

        timezoneRecyclerView = findViewById(R.id.timezoneRecyclerView);
        timezoneRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Choosing a row writes the ID to the label and hides the list again;
        // timezoneButtonPressed shows it.
        timezoneRecyclerView.setAdapter(new TimezoneRecyclerViewAdapter(timezones, new TimezoneRecyclerViewAdapter.OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(int index) {
                timezoneLabel.setText(timezones[index]);
                timezoneRecyclerView.setVisibility(View.GONE);
            }
        }));

        // A snapshot of the stored registration names taken once at creation.
        registrations.addAll(DatabaseHelper.getInstance().getRegistrations().keySet());
        RecyclerView registrationRecyclerView = findViewById(R.id.registrationRecyclerView);
        registrationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        registrationRecyclerViewAdapter = new RegistrationRecyclerViewAdapter(registrations, this);
        registrationRecyclerView.setAdapter(registrationRecyclerViewAdapter);

        // Asynchronous: until it answers, the views show their layout values. A missing key throws
        // and leaves that field and all later ones unset.
        DatabaseHelper.getInstance().getUserPreferences(new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject preferences = response.getJSONObject("data");
                    timezoneLabel.setText(preferences.getString("timezone"));
                    notificationTimeLabel.setText(preferences.getString("notification_time"));
                    emailNotificationSwitch.setChecked(preferences.getBoolean("email_notification"));
                    pushNotificationSwitch.setChecked(preferences.getBoolean("push_notification"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                showError(error);
            }
        });
    }

    // Registration list listener override: the remove button of row index was tapped.
    @Override
    public void onListFragmentInteraction(int index) {
        // The index comes from the registration adapter and refers to this same list.
        final String orgName = registrations.get(index);
        // The value stored for that name in getRegistrations is sent as text, the same value
        // RegisterActivity stored as the organisation's auth token.
        DatabaseHelper.getInstance().removeOrg(DatabaseHelper.getInstance().getRegistrations().get(orgName).toString(), new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                // Removing the last registration clears everything and starts over.
                if (DatabaseHelper.getInstance().getRegistrations().size() == 1) {
                    DatabaseHelper.getInstance().clearPreferences();
                    restart();
                } else {
                    // The store, the shared list and the adapter are updated in that order, so
                    // that the notify call sees the list without the removed name.
                    DatabaseHelper.getInstance().removeRegistration(orgName);
                    registrations.remove(orgName);
                    registrationRecyclerViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(VolleyError error) {
                showError(error);
            }
        });
    }

    public void timezoneButtonPressed(View view) {
        timezoneRecyclerView.setVisibility(View.VISIBLE);
    }

    public void notificationTimeButtonPressed(View view) {
        // Needs the label to hold "H:M" text: for example "08:30" splits into 8 and 30. Text
        // without a colon or digits makes the parse throw.
        String[] time = notificationTimeLabel.getText().toString().split(":");
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Padding keeps the form the split above expects; hour 7 and minute 5 become
                // "07:05".
                notificationTimeLabel.setText(String.format("%02d:%02d", hour, minute));
            }
        }, Integer.parseInt(time[0]), Integer.parseInt(time[1]), true).show();
    }

    public void saveButtonPressed(View view) {
        // Sends what the views currently show, including values loaded earlier that the user did
        // not change.
        DatabaseHelper.getInstance().saveUserPreferences(timezoneLabel.getText().toString(), notificationTimeLabel.getText().toString(),
                emailNotificationSwitch.isChecked(), pushNotificationSwitch.isChecked(), new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(PreferencesActivity.this, "Preferences saved", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(VolleyError error) {
                showError(error);
            }
        });
    }

    public void addOrganizationButtonPressed(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void logoutButtonPressed(View view) {
        DatabaseHelper.getInstance().logoutUser(new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                // Local data is cleared only after the server accepts the logout, so a failed
                // logout leaves the device registered.
                DatabaseHelper.getInstance().clearPreferences();
                restart();
            }

            @Override
            public void onError(VolleyError error) {
                showError(error);
            }
        });
    }

    public void homeButtonPressed(View view) {
        finish();
    }

    /**
     * Opens the splash screen in a new task and clears the old one, so Back cannot return to
     * screens of the cleared session.
     */
    private void restart() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Not cancelable, so only Okay, whose null listener just dismisses, closes it.
     */
    private void showError(VolleyError error) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(DatabaseHelper.errorMessage(error))
                .setCancelable(false)
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }
}
