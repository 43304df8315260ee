/*
 * Shows the result of one submitted answer, built from the JSON string in the "response" intent
 * extra. onCreate parses that string and passes its "data" object to setupActivity. setupActivity
 * chooses between a correct layout (the selected answers plus mastered or percent-correct text)
 * and an incorrect layout (a red card and a list of every answer with its share of selections),
 * then loads the question and explanation HTML into two web views. The parsed response is kept so
 * that finishButtonPressed can rebuild the QuestionSeries and open QuestionActivity while
 * unanswered questions remain. A separate click listener expands and collapses the question card.
 */
package com.fendavel.obviouschoice.Activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.obviouschoice.Classes.Answer;
import com.fendavel.obviouschoice.Classes.QuestionSeries;
import com.fendavel.obviouschoice.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerActivity extends AppCompatActivity {


    /**
     * Kept whole so finishButtonPressed can read data.question_series again after setup has
     * finished.
     */
    private JSONObject answerResponse;
    private AnswerCorrectRecyclerViewAdapter answerCorrectRecyclerViewAdapter;
    /**
     * Filled only on the incorrect path and stays null when the answer was correct.
     */
    private ArrayList<Answer> answers;
    /**
     * Whether the question card is expanded. Every card click flips it, so the next click animates
     * the other way.
     */
    private boolean showingCard = false;
    /**
     * Set from question_series.number_of_unanswered_questions. It decides the finish button text
     * and whether finishButtonPressed opens another question.
     */
    private int remainingQuestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);

        Button finish = findViewById(R.id.finishButton);
        finish.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf"));

        try {
            // A malformed response throws JSONException, which is only printed. The screen then
            // keeps its layout defaults and remainingQuestions stays 0.
            answerResponse = new JSONObject(getIntent().getStringExtra("response"));
            setupActivity(answerResponse.getJSONObject("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Registered outside the try, so the card still expands when parsing fails.
        setupCardClickListener();
    }

    /**
     * Reads question_series (name, number_of_unanswered_questions) and question (mastered,
     * answer_correct, answers, body, explanation, plus question_type or the response counts
     * depending on the path). Any missing key throws out of this method, and every later step is
     * skipped.
     */
    public void setupActivity(JSONObject data) throws JSONException {
        TextView seriesTitleLabel = findViewById(R.id.seriesTitleLabel);
        seriesTitleLabel.setText(data.getJSONObject("question_series").getString("name"));

        boolean mastered = data.getJSONObject("question").getBoolean("mastered");
        boolean answerCorrect = data.getJSONObject("question").getBoolean("answer_correct");

        // The confetti and the four corner images appear only for a mastered question. The label
        // text set here is a default that the correct branch overwrites.
        if(!mastered) {
            findViewById(R.id.confettiImageView).setVisibility(View.GONE);
            findViewById(R.id.cornerImageView1).setVisibility(View.GONE);
            findViewById(R.id.cornerImageView2).setVisibility(View.GONE);
            findViewById(R.id.cornerImageView3).setVisibility(View.GONE);
            findViewById(R.id.cornerImageView4).setVisibility(View.GONE);

            TextView masteredLabel = findViewById(R.id.masteredLabel);
            masteredLabel.setText(getString(R.string.got_it_right));
        }

        if(!answerCorrect) {
            ((CardView)findViewById(R.id.cardView)).setCardBackgroundColor(getColor(R.color.red));

            ((ImageView) findViewById(R.id.correctImageView)).setImageResource(R.drawable.incorrect_symbol);
            findViewById(R.id.seriesLabel).setVisibility(View.GONE);
            findViewById(R.id.youSelectedLabel).setVisibility(View.GONE);
            findViewById(R.id.masteredLabel).setVisibility(View.GONE);
            TextView questionsLabel = findViewById(R.id.questionsLabel);
            questionsLabel.setText(getString(R.string.incorrect_answer));

            findViewById(R.id.explanationSeparatorLine).setVisibility(View.VISIBLE);
            findViewById(R.id.answerRecyclerView).setVisibility(View.VISIBLE);

            answers = new ArrayList<>();
            JSONArray answersJSON = data.getJSONObject("question").getJSONArray("answers");
            // Sum of every answer's selection count. The adapter divides each answer's own count
            // by this to get its percentage.
            int totalSelected = 0;
            for(int i = 0; i < answersJSON.length(); i++){
                Answer parsedAnswer = new Answer(answersJSON.getJSONObject(i));
                answers.add(parsedAnswer);

                // If several answers are selected, the last one in the array sets the label text.
                if(parsedAnswer.isSelected()) {
                    TextView correctLabel = findViewById(R.id.seriesLabel);
                    correctLabel.setText(parsedAnswer.getBody());
                }

                totalSelected += parsedAnswer.getTotalSelectedCount();
            }

            RecyclerView answerRecyclerView = findViewById(R.id.answerRecyclerView);
            answerRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            // question_type picks checkbox or radio icons in the adapter, and the application
            // context is used for colour lookups.
            answerCorrectRecyclerViewAdapter = new AnswerCorrectRecyclerViewAdapter(answers, totalSelected, data.getJSONObject("question").getString("question_type"), getApplicationContext());
            answerRecyclerView.setAdapter(answerCorrectRecyclerViewAdapter);

            final NestedScrollView scrollView = findViewById(R.id.answerScrollView);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Fades the header line in over the first 75 px of scroll, up to 25% opacity.
                    // A scrollY of 30 gives 30/75*0.25 = 0.1, and a scrollY of 150 gives 0.5,
                    // which is clamped to 0.25.
                    float alpha = scrollView.getScrollY() / 75.0f * 0.25f;

                    if(alpha>0.25f)
                        alpha = 0.25f;

                    findViewById(R.id.headerLine).setAlpha(alpha);

                }
            });
        }
        else {
            // Correct path: joins the bodies of the selected answers with ", ".
            JSONArray answers = data.getJSONObject("question").getJSONArray("answers");
            String selectedAnswers = "";
            for(int i = 0; i < answers.length(); i++) {
                Answer a = new Answer(answers.getJSONObject(i));

                if(a.isSelected())
                    selectedAnswers += a.getBody()+", ";
            }

            // Drops the trailing ", " left by the loop, so "A, B, " becomes "A, B".
            selectedAnswers = selectedAnswers.substring(0, selectedAnswers.length()-2);

            TextView seriesLabel = findViewById(R.id.seriesLabel);
            seriesLabel.setText(selectedAnswers);

            if(mastered){
                TextView masteredLabel = findViewById(R.id.masteredLabel);
                masteredLabel.setText(getString(R.string.mastered));
            }
            else{
                TextView correctLabel = findViewById(R.id.masteredLabel);
                // Whole-number percent of correct responses, truncated. For 7 correct out of 9,
                // 7/9*100 = 77.7 becomes 77. The float cast keeps the division from being integer
                // division, which would give 0.
                Integer percentCorrect = (int)((float)data.getJSONObject("question").getInt("number_of_correct_responses")/data.getJSONObject("question").getInt("number_of_responses")*100);
                correctLabel.setText(String.format(getString(R.string.got_it_right), percentCorrect));
            }
        }

        String htmlString = data.getJSONObject("question").getString("body");
        WebSettings webSettings = ((WebView) findViewById(R.id.webView)).getSettings();
        // Both web views run JavaScript with a default font size of 19, and both load their HTML
        // with an empty base URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(19);
        ((WebView) findViewById(R.id.webView)).loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");

        htmlString = data.getJSONObject("question").getString("explanation");
        webSettings = ((WebView) findViewById(R.id.explanationWebview)).getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(19);
        ((WebView) findViewById(R.id.explanationWebview)).loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");

        remainingQuestions = data.getJSONObject("question_series").getInt("number_of_unanswered_questions");
        // When questions remain, shows the count and hides the all-done label while keeping its
        // space, because INVISIBLE still takes up layout. It also relabels the finish button. When
        // none remain, only the count label is removed.
        if(remainingQuestions>0){
            TextView moreToGoLabel = findViewById(R.id.moreToGoLabel);
            moreToGoLabel.setText(String.format(getString(R.string.more_to_go), remainingQuestions));
            findViewById(R.id.allDoneLabel).setVisibility(View.INVISIBLE);

            Button finishButton = findViewById(R.id.finishButton);
            finishButton.setText(getString(R.string.next_question));
        }
        else {
            findViewById(R.id.moreToGoLabel).setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the question card between a fixed collapsed height and its full content height. It
     * animates the height and rotates both arrows over the same 250 ms.
     */
    public void setupCardClickListener() {
        findViewById(R.id.viewQuestionCardView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ViewGroup.LayoutParams lp = v.getLayoutParams();

                ValueAnimator animator;
                RotateAnimation ranim;

                // 50 dp converted to pixels, so 100 px at density 2.0.
                int collapsedHeight = (int)(50 * getResources().getDisplayMetrics().density);

                if(showingCard) {
                    ((TextView)findViewById(R.id.viewQuestionCardLabel)).setText("View Question");

                    // Collapse starts from the current layout height, which after an expand is the
                    // last animated value.
                    animator = ValueAnimator.ofInt(lp.height, collapsedHeight);

                    ranim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                else {
                    ((TextView)findViewById(R.id.viewQuestionCardLabel)).setText("Close");

                    // Measures at the current width with an unbounded height to learn how tall the
                    // content wants to be. Expansion always starts from the collapsed height.
                    v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int targetHeight = v.getMeasuredHeight();

                    animator = ValueAnimator.ofInt(collapsedHeight, targetHeight);

                    ranim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each frame writes the interpolated height into the shared LayoutParams
                        // and reapplies them, so the card lays out again.
                        int val = (Integer)valueAnimator.getAnimatedValue();
                        lp.height = val;
                        v.setLayoutParams(lp);
                    }
                });
                animator.setDuration(250);
                animator.start();

                ranim.setDuration(250);
                // fillAfter keeps the arrows in their rotated pose once the rotation ends instead
                // of snapping back. The same animation instance drives both arrows.
                ranim.setFillAfter(true);
                ranim.setInterpolator(new LinearInterpolator());
                findViewById(R.id.viewQuestionCardArrow1).startAnimation(ranim);
                findViewById(R.id.viewQuestionCardArrow2).startAnimation(ranim);

                // Flipped as soon as the animations start, not when they finish.
                showingCard = !showingCard;
            }
        });
    }

    public void homeButtonPressed(View view) {
        finish();
    }

    public void finishButtonPressed(View view) {
        // With questions left, rebuilds the series from the stored response and forwards the
        // orgName this activity was started with. The activity finishes in both cases.
        if(remainingQuestions>0){
            Intent questionIntent = new Intent(this, QuestionActivity.class);
            try {
                QuestionSeries q = new QuestionSeries(answerResponse.getJSONObject("data").getJSONObject("question_series"));
                questionIntent.putExtra("QuestionSeries", q);
                questionIntent.putExtra("orgName", getIntent().getExtras().getString("orgName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startActivity(questionIntent);
        }

        finish();
    }
}
