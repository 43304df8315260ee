/*
 * Shows one question from a question series. It fetches the next question for the organisation
 * named in the launching intent, renders the question's HTML body in a WebView and its answers in
 * a RecyclerView, and lets the user pick answers and submit them. Taps come back from the answer
 * list through onListFragmentInteraction, which keeps two index-aligned lists of chosen answers
 * and their icons and shows the submit button only while something is chosen. The number of
 * correct answers decides whether the icons are check boxes or radio buttons, and whether a new
 * pick replaces the old one. Before either request, a missing connection restarts the app at the
 * splash screen; a 401 reply removes the organisation's registration once the user confirms.
 */
package com.fendavel.obviouschoice.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fendavel.obviouschoice.Classes.Answer;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.Classes.Question;
import com.fendavel.obviouschoice.Classes.QuestionSeries;
import com.fendavel.obviouschoice.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends AppCompatActivity implements ChoicesRecyclerViewAdapter.OnListFragmentInteractionListener {

    /**
     * Read from the launching intent in onCreate; its name fills the title and its id is sent when
     * fetching the question.
     */
    private QuestionSeries questionSeries;
    /**
     * Stays null until the fetch succeeds, but the answer list and its listener exist only after
     * that point, so taps never see it null.
     */
    private Question question;
    /**
     * Drawable resource ids, set in the fetch callback: check boxes when more than one answer is
     * correct, radio buttons otherwise.
     */
    private int selectedAnswerImage, unselectedAnswerImage;
    /**
     * Kept parallel to selectedAnswersImageView: every add or remove touches both, so index i in
     * each refers to the same answer row.
     */
    private ArrayList<Answer> selectedAnswers;
    private ArrayList<ImageView> selectedAnswersImageView;

    private ChoicesRecyclerViewAdapter choicesRecyclerViewAdapter;

    //Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        // The series arrives as a Parcelable extra under "QuestionSeries"; the caller must supply
        // it, since its name and id are read right away.
        this.questionSeries = getIntent().getParcelableExtra("QuestionSeries");
        this.selectedAnswers = new ArrayList<Answer>();
        this.selectedAnswersImageView = new ArrayList<ImageView>();

        Button submitButton = findViewById(R.id.submitButton);
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf");
        TextView questionSeriesTitle = findViewById(R.id.seriesTitle_Question);

        submitButton.setTypeface(boldFont);
        questionSeriesTitle.setText(this.questionSeries.getName());

        // The fetch is asynchronous, so the screen first shows only the title until the response
        // callback fills in the body and choices.
        this.loadQuestion();

        final NestedScrollView scrollView = findViewById(R.id.questionScrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Fade in the header line while scrolling, capped at 0.25 alpha
                float newAlpha = (((float)scrollView.getScrollY())/75)*0.25f;
                // Alpha grows linearly with scroll offset: a scrollY of 30 gives 30/75*0.25 = 0.1,
                // and any offset of 75 or more is clamped to 0.25.
                newAlpha = newAlpha > 0.25f ? 0.25f: newAlpha;
                findViewById(R.id.headerLine).setAlpha(newAlpha);
            }
        });

    }

    // RecyclerView listener override
    @Override
    public void onListFragmentInteraction(ImageView imageView, Answer answer) {
        // A tap on a chosen answer always deselects it, in either mode; removal is by object, so
        // position in the lists does not matter here.
        if(answer.isSelected()){
            imageView.setImageResource(this.unselectedAnswerImage);
            answer.setSelected(false);
            this.selectedAnswers.remove(answer);
            this.selectedAnswersImageView.remove(imageView);
        }else{
            // Single-answer mode: at most one entry is ever in the lists, so entry 0 is the
            // previous pick. For example, with A chosen, tapping B resets A's flag and icon,
            // empties both lists, and then B is added.
            if(this.question.getNumberOfAnswersCorrect() <= 1){
                if(this.selectedAnswers.size() > 0){
                    this.selectedAnswers.get(0).setSelected(false);
                    this.selectedAnswers.remove(0);
                    this.selectedAnswersImageView.get(0).setImageResource(this.unselectedAnswerImage);
                    this.selectedAnswersImageView.remove(0);
                }
            }
            imageView.setImageResource(this.selectedAnswerImage);
            answer.setSelected(true);
            this.selectedAnswers.add(answer);
            this.selectedAnswersImageView.add(imageView);
        }
        // The submit button's visibility tracks whether the selection is empty, so
        // submitButtonPressed is only reachable with at least one answer.
        if(this.selectedAnswers.size() > 0){
            findViewById(R.id.submitButton).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.submitButton).setVisibility(View.GONE);
        }
    }

    //Custom

    public void loadQuestion(){
        // Without a connection the fetch is skipped, and the task is cleared so the splash screen
        // becomes the only activity.
        if(!DatabaseHelper.getInstance().isInternetAvailable()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else {
            // The organisation name comes from the "orgName" extra; the same key is read again on
            // submit and in the error dialogs.
            DatabaseHelper.getInstance().getNextQuestion(getIntent().getExtras().getString("orgName"), this.questionSeries.getId(), new DatabaseHelper.CompletionHandler() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // The question is expected under data.question in the response; a missing
                        // key throws JSONException and lands in the catch below.
                        question = new Question(response.getJSONObject("data").getJSONObject("question"));
                        if (question.getNumberOfAnswersCorrect() > 1) {
                            selectedAnswerImage = R.drawable.check_box_selected;
                            unselectedAnswerImage = R.drawable.check_box;
                        } else {
                            selectedAnswerImage = R.drawable.radio_button_selected;
                            unselectedAnswerImage = R.drawable.radio_button;
                        }

                        RecyclerView choicesRecyclerView = findViewById(R.id.choicesRecyclerView);
                        choicesRecyclerView.setLayoutManager(new LinearLayoutManager(QuestionActivity.this));

                        // The adapter receives the unselected icon and this activity as listener,
                        // so the icon choice above must happen before it is built.
                        choicesRecyclerViewAdapter = new ChoicesRecyclerViewAdapter(question.getAnswers(), unselectedAnswerImage, QuestionActivity.this);
                        choicesRecyclerView.setAdapter(choicesRecyclerViewAdapter);


                        WebView questionBody = findViewById(R.id.webView);
                        // The body is loaded as inline HTML with an empty base URL and UTF-8
                        // encoding.
                        questionBody.loadDataWithBaseURL("", question.getBody(), "text/html", "UTF-8", "");
                        WebSettings webSettings = questionBody.getSettings();
                        webSettings.setDefaultFontSize(19);
                        webSettings.setJavaScriptEnabled(true);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // No HTTP response at all, as on a timeout or failed connection: the dialog
                    // only closes and the user stays on this screen.
                    if (error.networkResponse == null) {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(QuestionActivity.this);
                        builder.setTitle("Error")
                                .setMessage("Something went wrong. Please try again.")
                                .setCancelable(false)
                                .setPositiveButton("Okay", null)
                                .create()
                                .show();
                    }else {
                        String message = "Something went wrong. Please try again.";
                        // For any status except 401, the server's "error_message" field replaces
                        // the default text when the body parses. Any failure there keeps the
                        // default. Confirming returns to a fresh home task.
                        if (error.networkResponse.statusCode != 401) {
                            try {
                                String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                JSONObject responseObject = new JSONObject(responseBody);
                                message = responseObject.getString("error_message");
                            } catch (Exception e) {

                            }

                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(QuestionActivity.this);
                            builder.setTitle("Error")
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(QuestionActivity.this, HomeActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    })
                                    .create()
                                    .show();
                        }else{
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(QuestionActivity.this);
                            builder.setTitle("Error");
                            builder.setMessage(getIntent().getStringExtra("orgName") + " has been removed from your device.").setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // If this organisation is the last registration, all
                                            // preferences are cleared and the user must register
                                            // again. Otherwise only this registration is removed
                                            // and the app returns home.
                                            if (DatabaseHelper.getInstance().getRegistrations().keySet().size() == 1) {
                                                DatabaseHelper.getInstance().clearPreferences();
                                                Intent intent = new Intent(QuestionActivity.this, RegisterActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }else{
                                               DatabaseHelper.getInstance().removeRegistration(getIntent().getStringExtra("orgName"));
                                               Intent intent = new Intent(QuestionActivity.this, HomeActivity.class);
                                               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                               startActivity(intent);
                                            }
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Closing the activity returns to whatever screen is below it in the back stack.
     */
    public void homeButtonPressed(View view){
        finish();
    }

    public void submitButtonPressed(View view){
        if(!DatabaseHelper.getInstance().isInternetAvailable()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else {
            // The selection is copied at submit time: UUID strings for the request, and the Answer
            // objects for the next screen. Later taps therefore cannot change what the callback
            // sends on.
            final ArrayList<String> answers = new ArrayList<String>();
            final ArrayList<Answer> selected_answers = new ArrayList<Answer>();
            for (Answer answer : selectedAnswers) {
                answers.add(answer.getUuid());
                selected_answers.add(answer);
            }
            // question is non-null here, because the submit button only appears after a selection
            // made from the loaded answer list.
            DatabaseHelper.getInstance().answerQuestion(getIntent().getExtras().getString("orgName"), question.getId(), answers, new DatabaseHelper.CompletionHandler() {
                @Override
                public void onResponse(JSONObject response) {
                    Intent intent = new Intent(QuestionActivity.this, AnswerActivity.class);
                    intent.putExtra("response", response.toString());
                    intent.putExtra("selected_answers", selected_answers);
                    intent.putExtra("orgName", getIntent().getExtras().getString("orgName"));
                    startActivity(intent);
                    // Finishing removes this question from the back stack, so going back from the
                    // answer screen does not reopen it.
                    finish();
                }

                @Override
                public void onError(VolleyError error) {
                    // On 401, when other registrations remain, only this one is removed and the
                    // app returns home.
                    if(error.networkResponse != null && error.networkResponse.statusCode == 401){
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(QuestionActivity.this);
                        builder.setTitle("Error");
                        builder.setMessage(getIntent().getExtras().getString("orgName") + " has been removed from your device.").setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Same branching as the 401 case when loading: the last
                                        // registration clears preferences and goes to
                                        // registration; otherwise only this organisation is
                                        // dropped.
                                        if (DatabaseHelper.getInstance().getRegistrations().keySet().size() == 1) {
                                            DatabaseHelper.getInstance().clearPreferences();
                                            Intent intent = new Intent(QuestionActivity.this, RegisterActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }else {
                                            DatabaseHelper.getInstance().removeRegistration(getIntent().getExtras().getString("orgName"));
                                            Intent intent = new Intent(QuestionActivity.this, HomeActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }
                                });
                        builder.create().show();
                    }else {
                        String message = "Something went wrong. Please try again.";
                        // When networkResponse is null, reading its data throws inside this try,
                        // so the generic message is shown instead.
                        try {
                            String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            JSONObject responseObject = new JSONObject(responseBody);
                            message = responseObject.getString("error_message");
                        } catch (Exception e) {

                        }
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(QuestionActivity.this);
                        // A null positive listener means this dialog just closes, leaving the user
                        // on the question to retry.
                        builder.setTitle("Error").setMessage(message).setCancelable(false).setPositiveButton("Okay", null).create().show();
                    }
                }
            });
        }
    }


}
