/*
 * Exercises the question and answer screens against the server's scoring. A series always serves
 * its first question that the user has not yet answered correctly, so a wrong answer brings the
 * same question back and a right one moves on. The helpers indicator and percentage read one
 * choice's row by finding its text and going up to its parent. Tests cover radio buttons versus
 * check boxes, mastery on a first correct try, answer shares, series progress, a registration
 * revoked while a question is open, and the question card opening and closing.
 */
package com.fendavel.obviouschoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.obviouschoice.Activities.AnswerActivity;
import com.fendavel.obviouschoice.Activities.HomeActivity;
import com.fendavel.obviouschoice.Activities.QuestionActivity;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

public class QuestionAnswerTest extends AppTestBase {

    /** The drawable that the choice's indicator shows. */
    private static int indicator(Activity activity, String choice) {
        // find locates the choice's text; its parent is the row that holds the indicator image,
        // and getCreatedFromResId gives the drawable resource that was set on it.
        ImageView image = ((View) find(activity.getWindow().getDecorView(), choice).getParent()).findViewById(R.id.radioButtonImageView);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String percentage(AnswerActivity answer, String choice) {
        View row = (View) find(answer.findViewById(R.id.answerRecyclerView), choice).getParent();
        return ((TextView) row.findViewById(R.id.percentageLabel)).getText().toString();
    }

    @Test
    public void singleAnswerQuestionUsesRadioButtonsAndIsMastered() {
        QuestionActivity question = openSeries(register("HARBOUR-2026"), "Hand hygiene");
        View submit = question.findViewById(R.id.submitButton);
        // With one correct answer the choices are radio buttons, and submit stays hidden until
        // something is picked.
        assertEquals(R.drawable.radio_button, indicator(question, "5 seconds"));
        assertEquals(View.GONE, submit.getVisibility());

        click(question, "5 seconds");
        assertEquals(R.drawable.radio_button_selected, indicator(question, "5 seconds"));
        assertEquals(View.VISIBLE, submit.getVisibility());
        // Picking another choice moves the selection; picking the selected choice again clears it
        // and hides submit.
        click(question, "20 seconds");
        assertEquals(R.drawable.radio_button, indicator(question, "5 seconds"));
        assertEquals(R.drawable.radio_button_selected, indicator(question, "20 seconds"));
        click(question, "20 seconds");
        assertEquals(View.GONE, submit.getVisibility());

        AnswerActivity answer = answer(question, "20 seconds");
        assertEquals("20 seconds", text(answer, R.id.seriesLabel));
        // Correct on the first attempt counts as mastered.
        assertEquals("You mastered this question!", text(answer, R.id.masteredLabel));

        // The server's replies, the registration's auth token among them, stay out of the log.
        String token = DatabaseHelper.getInstance().getRegistrations().get("Harbour Health Trust").toString();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token));
        }
    }

    @Test
    public void wrongAnswersShowEachAnswersShareThenTheShareWhoGotItRight() {
        HomeActivity home = register("HARBOUR-2026");
        // Four answers to the series' first question: three pick 5 seconds and one picks 2
        // minutes. None is correct, so every openSeries serves that same question again.
        answer(openSeries(home, "Hand hygiene"), "5 seconds");
        answer(openSeries(home, "Hand hygiene"), "2 minutes");
        answer(openSeries(home, "Hand hygiene"), "5 seconds");
        AnswerActivity wrong = answer(openSeries(home, "Hand hygiene"), "5 seconds");

        assertEquals(wrong.getColor(R.color.red), ((CardView) wrong.findViewById(R.id.cardView)).getCardBackgroundColor().getDefaultColor());
        assertEquals("Incorrect", text(wrong, R.id.questionsLabel));
        // Shares are picks over responses to this question: 3 of 4 is 75%, 1 of 4 is 25%, 0 of 4
        // is 0%.
        assertEquals("75%", percentage(wrong, "5 seconds"));
        assertEquals("25%", percentage(wrong, "2 minutes"));
        assertEquals("0%", percentage(wrong, "20 seconds"));

        AnswerActivity right = answer(openSeries(home, "Hand hygiene"), "20 seconds");
        // The fifth response is the first correct one, 1 of 5 or 20%; as it is not a first
        // attempt, the label gives that share instead of mastery.
        assertEquals("20% of people got this right", text(right, R.id.masteredLabel));
    }

    @Test
    public void twoCorrectAnswersUseCheckBoxesAndKeepBothPicks() {
        HomeActivity home = register("HARBOUR-2026");
        // Answering the first question right makes the series serve its next question, which has
        // two correct choices.
        answer(openSeries(home, "Hand hygiene"), "20 seconds");
        QuestionActivity question = openSeries(home, "Hand hygiene");
        // With more than one correct answer the indicators are check boxes, and picks add up
        // instead of replacing each other.
        assertEquals(R.drawable.check_box, indicator(question, "Soap and water"));

        click(question, "Soap and water");
        click(question, "Alcohol gel");
        assertEquals(R.drawable.check_box_selected, indicator(question, "Soap and water"));
        assertEquals(R.drawable.check_box_selected, indicator(question, "Alcohol gel"));

        AnswerActivity answer = answer(question);
        assertEquals("Soap and water, Alcohol gel", text(answer, R.id.seriesLabel));
        // Picking exactly the correct choices counts as correct, and on a first attempt as
        // mastered.
        assertEquals("You mastered this question!", text(answer, R.id.masteredLabel));
    }

    @Test
    public void nextQuestionFollowsTheSeriesUntilAllAreDone() {
        HomeActivity home = register("HARBOUR-2026");
        AnswerActivity first = answer(openSeries(home, "Fire safety"), "Raise the alarm");
        // Fire safety holds two questions; after the first is answered right one remains, so the
        // button offers the next question.
        assertEquals("1 more to go", text(first, R.id.moreToGoLabel));
        assertEquals("Next question", text(first, R.id.finishButton));

        first.findViewById(R.id.finishButton).performClick();
        QuestionActivity second = loaded((QuestionActivity) open(next(first)));
        assertEquals("Fire safety", text(second, R.id.seriesTitle_Question));

        AnswerActivity last = answer(second, "CO2");
        // With no questions left the count label is hidden.
        assertEquals(View.GONE, last.findViewById(R.id.moreToGoLabel).getVisibility());

        // Asking the finished series again shows the server's message.
        click(home, "Fire safety");
        open(next(home));
        // Once every question in the series is answered right the server answers 404 with this
        // text, and the app shows it in a dialog.
        assertEquals("There are no questions left in Fire safety.", message(dialog()));
    }

    @Test
    public void revokedRegistrationOnSubmitIsRemoved() {
        QuestionActivity question = openSeries(register("HARBOUR-2026", "NORTH-2026"), "Hand hygiene");
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Revoking Harbour's token directly leaves the open question screen holding a token the
        // server now rejects with 401.
        assertEquals(200, status(handler -> db.removeOrg(db.getRegistrations().get("Harbour Health Trust").toString(), handler)));

        click(question, "20 seconds");
        question.findViewById(R.id.submitButton).performClick();
        AlertDialog dialog = dialog();
        // The 401 on submit makes the app name the organisation, and after OK it drops that
        // registration while keeping the other.
        assertEquals("Harbour Health Trust has been removed from your device.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> db.getRegistrations().keySet().equals(Collections.singleton("Northfield Council")));
    }

    @Test
    public void questionCardOpensAndCloses() {
        AnswerActivity answer = answer(openSeries(register("HARBOUR-2026"), "Fire safety"), "Raise the alarm");
        View card = answer.findViewById(R.id.viewQuestionCardView);
        // Kept so the test can check that closing restores the same height.
        int collapsed = card.getLayoutParams().height;

        int width = card.getWidth();
        card.performClick();
        // The open height is measured at the card's own width.
        assertEquals(width, card.getMeasuredWidth());
        // Advancing the main looper by 300 ms runs the delayed work the click started before the
        // label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Close", text(answer, R.id.viewQuestionCardLabel));

        card.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("View Question", text(answer, R.id.viewQuestionCardLabel));
        assertEquals(collapsed, card.getLayoutParams().height);
    }
}
