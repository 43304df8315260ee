/*
 * Launches the app once and prints the activity it opens with and every visible, non-empty text on
 * that screen; it asserts nothing.
 */
package com.fendavel.obviouschoice;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start, not part of the test run: plays the host's part. It runs the API stand-in from stubs/
 * on 127.0.0.1 with the settings pointed at it and at this machine's ping (AppTestBase), lets
 * Robolectric start the app as Android does (DatabaseHelper from the manifest, then the launcher
 * activity) and prints the texts that the screen shows. README: mvn -q test -Dtest=Start
 */
public class Start extends AppTestBase {

    @Test
    public void run() {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. A view that isn't VISIBLE is skipped along with its whole
     * subtree, so hidden labels never print. Buttons and edit fields are TextViews too, so their
     * texts print as well.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
