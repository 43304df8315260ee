/*
 * Drives the preferences screen against the running server: reading and saving the four settings,
 * removing one of two registrations, and logging out. openPreferences reaches the screen through
 * Home's settings button and returns only after the server's answer has filled it. homeStatus
 * reports the HTTP status that a token now gets, so a revoked token shows as 401. Every test
 * registers first, because both the settings button and the token come from a registration.
 */
package com.fendavel.obviouschoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.fendavel.obviouschoice.Activities.HomeActivity;
import com.fendavel.obviouschoice.Activities.PreferencesActivity;
import com.fendavel.obviouschoice.Activities.SplashActivity;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends AppTestBase {

    /** Home's settings button, and the preferences screen once loaded. */
    private static PreferencesActivity openPreferences(HomeActivity home) {
        home.findViewById(R.id.settingsButton).performClick();
        PreferencesActivity preferences = open(next(home));
        // The label stays empty until the preferences request returns, so waiting on it means
        // callers read the server's values, not a half-built screen.
        waitFor(() -> text(preferences, R.id.timezoneValueLabel).length() > 0);
        return preferences;
    }

    /** What the stand-in answers to this token now. */
    private static int homeStatus(String token) {
        // The body is null and the method is POST; the result is 200 while the server still holds
        // the token and 401 once it has dropped it.
        return status(handler -> DatabaseHelper.getInstance().makeJsonObjectRequestWithAuth("home", token, null, Request.Method.POST, handler));
    }

    @Test
    public void changedPreferencesAreSavedOnTheServer() {
        HomeActivity home = register("HARBOUR-2026");
        PreferencesActivity preferences = openPreferences(home);
        // The registered user's settings as the server first holds them: this timezone, 09:00,
        // email on and push off.
        assertEquals("Europe/London", text(preferences, R.id.timezoneValueLabel));
        assertEquals("09:00", text(preferences, R.id.notificationTimeLabel));
        assertTrue(((SwitchCompat) preferences.findViewById(R.id.emailNotificationSwitch)).isChecked());
        assertFalse(((SwitchCompat) preferences.findViewById(R.id.pushNotificationSwitch)).isChecked());

        preferences.findViewById(R.id.timezoneValueLabel).performClick();
        RecyclerView timezones = preferences.findViewById(R.id.timezoneRecyclerView);
        // Rows can arrive after the click, and the test takes the second row, so at least two must
        // be present.
        waitFor(() -> timezones.getChildCount() > 1);
        TextView zone = (TextView) timezones.getChildAt(1);
        String picked = zone.getText().toString();
        zone.performClick();
        assertEquals(picked, text(preferences, R.id.timezoneValueLabel));
        // Picking a zone both writes it to the label and hides the list.
        assertEquals(View.GONE, timezones.getVisibility());

        preferences.findViewById(R.id.pushNotificationSwitch).performClick();
        preferences.findViewById(R.id.saveButton).performClick();
        // Saving completes asynchronously, so the test waits for the toast rather than checking
        // right after the click.
        waitFor(() -> "Preferences saved".equals(ShadowToast.getTextOfLatestToast()));

        // A second screen loads from the server again, so matching values show that the save was
        // stored there and not only kept on the first screen.
        PreferencesActivity again = openPreferences(home);
        assertEquals(picked, text(again, R.id.timezoneValueLabel));
        assertTrue(((SwitchCompat) again.findViewById(R.id.pushNotificationSwitch)).isChecked());
    }

    @Test
    public void removingOneOfTwoRegistrationsRevokesIt() {
        PreferencesActivity preferences = openPreferences(register("HARBOUR-2026", "NORTH-2026"));
        // getRegistrations maps organisation name to that registration's auth token; the token is
        // read now because removal drops the entry.
        String token = DatabaseHelper.getInstance().getRegistrations().get("Northfield Council").toString();

        View row = (View) find(preferences.findViewById(R.id.registrationRecyclerView), "Northfield Council").getParent();
        row.findViewById(R.id.removeButton).performClick();
        waitFor(() -> !DatabaseHelper.getInstance().getRegistrations().containsKey("Northfield Council"));
        // Removal must also revoke the token on the server, not only forget it on the device.
        assertEquals(401, homeStatus(token));

        // A Home built after the removal lists one organisation, the one that remains.
        HomeActivity home = loaded(Robolectric.buildActivity(HomeActivity.class).setup().get());
        RecyclerView list = home.findViewById(R.id.organizationSeriesRecyclerView);
        assertEquals(1, list.getChildCount());
        assertEquals("Harbour Health Trust", text(home, R.id.organizationNameLabel));
    }

    @Test
    public void loggingOutRevokesTheTokenAndStartsOver() {
        PreferencesActivity preferences = openPreferences(register("HARBOUR-2026"));
        // Read before logout, which clears the stored registrations.
        String token = DatabaseHelper.getInstance().authToken;

        preferences.findViewById(R.id.logoutButton).performClick();
        Intent start = next(preferences);
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        // Logout revokes the token on the server as well as restarting at the splash.
        assertEquals(401, homeStatus(token));

        Activity splash = open(start);
        assertEquals("Register", text(splash, R.id.splashRegisterButton));
        // With no registrations left the splash offers Register again.
        assertTrue(DatabaseHelper.getInstance().getRegistrations().isEmpty());
    }
}
