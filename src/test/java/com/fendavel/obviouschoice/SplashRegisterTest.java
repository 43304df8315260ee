/*
 * Covers the app's first screens: the splash's connectivity check, registration with a good and a
 * bad code, and the shortcut to Home on later starts. The PING system property drives the splash's
 * online check: false makes it see no connection, ONLINE brings the connection back.
 */
package com.fendavel.obviouschoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fendavel.obviouschoice.Activities.HomeActivity;
import com.fendavel.obviouschoice.Activities.RegisterActivity;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;

import org.junit.Test;

public class SplashRegisterTest extends AppTestBase {

    @Test
    public void offlineShowsTryAgainAndPressingChecksAgain() {
        System.setProperty(PING, "false");
        Activity splash = launch();
        assertEquals("Try again", text(splash, R.id.splashRegisterButton));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.noInternetLabel).getVisibility());

        System.setProperty(PING, ONLINE);
        // Pressing Try again repeats the check; once online, the same press moves on to
        // registration, as the next started intent shows.
        splash.findViewById(R.id.splashRegisterButton).performClick();
        assertEquals("Register", text(splash, R.id.splashRegisterButton));
        assertEquals(View.GONE, splash.findViewById(R.id.noInternetLabel).getVisibility());
        assertEquals(RegisterActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void goodCodeRegistersAndLandsOnHome() {
        Activity splash = launch();
        assertEquals("Register", text(splash, R.id.splashRegisterButton));
        splash.findViewById(R.id.splashRegisterButton).performClick();

        RegisterActivity register = open(next(splash));
        ((EditText) register.findViewById(R.id.registrationCodeField)).setText("HARBOUR-2026");
        register.findViewById(R.id.registerButton).performClick();
        Intent home = next(register);
        // Only these two flags are compared, so other flags on the intent don't matter; together
        // they make Home the only screen in a new task, so going back can't return to
        // registration.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("Hello, Ada", text(open(home), R.id.nameLabel));

        // Registered: the next start goes straight to Home.
        Activity again = launch();
        assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
        // With a stored registration the splash forwards to Home and finishes itself.
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndStoresNothing() {
        // RegisterActivity is opened directly, with the application as context, skipping the
        // splash.
        RegisterActivity register = open(new Intent(DatabaseHelper.getInstance(), RegisterActivity.class));
        ((EditText) register.findViewById(R.id.registrationCodeField)).setText("NOPE-1");
        register.findViewById(R.id.registerButton).performClick();

        // The server answers an unknown code with 404 and this message, which the app shows
        // unchanged.
        assertEquals("The registration code NOPE-1 is not recognised.", message(dialog()));
        assertTrue(DatabaseHelper.getInstance().getRegistrations().isEmpty());
    }
}
