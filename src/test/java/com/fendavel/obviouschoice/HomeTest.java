/*
 * Drives the home screen end to end. It registers with two organisations and checks one row per
 * organisation with its series and their counts, tapping a series and Start, and the offline
 * settings path. It answers every question to reach the up-to-date state. It also revokes a
 * registration on the server, then checks that home shows a dialog and drops that organisation
 * locally after Okay.
 */
package com.fendavel.obviouschoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavel.obviouschoice.Activities.AnswerActivity;
import com.fendavel.obviouschoice.Activities.HomeActivity;
import com.fendavel.obviouschoice.Activities.QuestionActivity;
import com.fendavel.obviouschoice.Activities.SplashActivity;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.Classes.QuestionSeries;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class HomeTest extends AppTestBase {

    @Test
    public void listsEachOrganisationsSeriesAndOpensThem() {
        HomeActivity home = register("HARBOUR-2026", "NORTH-2026");
        RecyclerView list = home.findViewById(R.id.organizationSeriesRecyclerView);
        // Two registrations give two rows, one per organisation.
        assertEquals(2, list.getChildCount());
        // Each series label reads name, a colon, and its questions left, so Harbour Health Trust
        // has 3 and 2, and Northfield Council 2.
        for (String row : new String[]{"Harbour Health Trust", "Hand hygiene: 3 left", "Fire safety: 2 left", "Northfield Council", "Data protection: 2 left"}) {
            assertNotNull(row, find(list, row));
        }

        click(home, "Data protection");
        Intent tapped = next(home);
        assertEquals(QuestionActivity.class.getName(), tapped.getComponent().getClassName());
        // The tapped label passes its own row's organisation and series, not the first row's.
        assertEquals("Northfield Council", tapped.getStringExtra("orgName"));
        assertEquals("Data protection", ((QuestionSeries) tapped.getParcelableExtra("QuestionSeries")).getName());

        // Start opens the first row's first series.
        home.findViewById(R.id.startButton).performClick();
        Intent started = next(home);
        // The first row on screen must match what Start opened, whichever organisation's answer
        // arrived first.
        View firstRow = list.getChildAt(0);
        assertEquals(((TextView) firstRow.findViewById(R.id.organizationNameLabel)).getText().toString(), started.getStringExtra("orgName"));
        String firstSeries = ((TextView) ((ViewGroup) firstRow.findViewById(R.id.seriesContainer)).getChildAt(0)).getText().toString();
        // The colon keeps a series name that is only a prefix of the label's name from matching.
        assertTrue(firstSeries.startsWith(((QuestionSeries) started.getParcelableExtra("QuestionSeries")).getName() + ":"));

        // Offline, the settings button goes back to the splash screen.
        System.setProperty(PING, "false");
        home.findViewById(R.id.settingsButton).performClick();
        assertEquals(SplashActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void everyQuestionAnsweredShowsWellDone() {
        // Data protection has two questions: the first is answered, and Finish opens the second,
        // which is then answered too.
        AnswerActivity first = answer(openSeries(register("NORTH-2026"), "Data protection"), "No");
        first.findViewById(R.id.finishButton).performClick();
        answer(loaded((QuestionActivity) open(next(first))), "Within 72 hours");

        // A fresh home after every question has been answered, so the totals it reloads are zero.
        HomeActivity home = loaded(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(View.GONE, home.findViewById(R.id.organizationSeriesRecyclerView).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.wellDoneLabel).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.upToDateLabel).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.startButton).getVisibility());
    }

    @Test
    public void revokedOrganisationIsRemovedAfterTheDialog() {
        register("HARBOUR-2026", "NORTH-2026");
        DatabaseHelper db = DatabaseHelper.getInstance();
        // The stored value for the organisation is the token registration saved, sent directly to
        // revoke it on the server while the device still holds it.
        String token = db.getRegistrations().get("Northfield Council").toString();
        assertEquals(200, status(handler -> db.removeOrg(token, handler)));

        // The test expects this home screen to find the revoked organisation missing while it
        // loads and to say so in a dialog.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertEquals("Northfield Council has been removed from your device.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local removal is awaited after Okay, since it happens only after the dialog is
        // dismissed.
        waitFor(() -> db.getRegistrations().size() == 1);
        assertEquals(Collections.singleton("Harbour Health Trust"), db.getRegistrations().keySet());
        RecyclerView list = home.findViewById(R.id.organizationSeriesRecyclerView);
        waitFor(() -> list.getChildCount() == 1 && find(list, "Harbour Health Trust") != null);
    }
}
