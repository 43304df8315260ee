/*
 * Home screen listing one entry per registered organization, taken from DatabaseHelper's
 * registrations. The adapter loads each organization's series and calls back here. Each resume or
 * pull-to-refresh sets allSeriesFinished to true, fades the list out, and after 100 ms refills the
 * organization names and resets the adapter's counters. onRecyclerViewLoaded clears the flag once
 * a callback reports available questions, then shows either the list with a start button or a
 * finished view. A load error shows a dialog, and a 401 removes that organization's registration.
 */
package com.fendavel.obviouschoice.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.Classes.QuestionSeries;
import com.fendavel.obviouschoice.R;

import java.util.ArrayList;
import java.util.Map;

public class HomeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, OrganizationSeriesRecyclerViewAdapter.OnListFragmentInteractionListener{

    /**
     * Turned on in onCreate, and turned off in onRecyclerViewLoaded and on the error paths.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private OrganizationSeriesRecyclerViewAdapter organizationSeriesRecyclerViewAdapter;
    /**
     * Set to true before every load. The first callback that reports available questions sets it
     * to false, and it stays false until the next load.
     */
    private boolean allSeriesFinished;
    /**
     * The same list object is handed to the adapter and is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<String> organizations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Button start = findViewById(R.id.startButton);
        start.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf"));

        swipeRefreshLayout = findViewById(R.id.homeSwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(true);

        TextView nameLabel = findViewById(R.id.nameLabel);
        nameLabel.setText(getString(R.string.hello, DatabaseHelper.getInstance().getCurrentUser().getFirstName()));

        recyclerView = findViewById(R.id.organizationSeriesRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, notifyDataSetChanged redraws the rows without change animations.
        recyclerView.setItemAnimator(null);
        organizationSeriesRecyclerViewAdapter = new OrganizationSeriesRecyclerViewAdapter(organizations, this);
        recyclerView.setAdapter(organizationSeriesRecyclerViewAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first display and again on every return from another screen, so the list reloads
        // each time.
        allSeriesFinished = true;
        loadQuestionSeries();
    }

    public void loadQuestionSeries(){

        // Shrinks and fades the list over 100 ms. The Handler delay matches that duration, so the
        // data is swapped once the list is invisible.
        recyclerView.animate().scaleX(0.985f).scaleY(0.985f).alpha(0.0f).setDuration(100).start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                organizations.clear();

                // The names follow the map's iteration order, and the start button uses the first
                // one.
                for(Map.Entry<String, ?> r : DatabaseHelper.getInstance().getRegistrations().entrySet())
                    organizations.add(r.getKey());

                findViewById(R.id.organizationSeriesRecyclerView).setVisibility(View.VISIBLE);
                // Resets the adapter's per-load bookkeeping before notifyDataSetChanged triggers
                // new binds. Clearing firstSeries keeps a series from the previous load from being
                // reused.
                organizationSeriesRecyclerViewAdapter.viewHoldersAdded = 0;
                organizationSeriesRecyclerViewAdapter.totalOrgs = organizations.size();
                organizationSeriesRecyclerViewAdapter.firstSeries = null;

                organizationSeriesRecyclerViewAdapter.notifyDataSetChanged();
            }
        }, 100);
    }

    public void startButtonPressed(View view) {
        // Every network-dependent action first checks connectivity. Without a connection it
        // replaces the whole task with SplashActivity.
        if(!DatabaseHelper.getInstance().isInternetAvailable()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        Intent questionIntent = new Intent(this, QuestionActivity.class);
        // Pairs the adapter's firstSeries with the first organization name, so organizations must
        // not be empty.
        questionIntent.putExtra("QuestionSeries", organizationSeriesRecyclerViewAdapter.firstSeries);
        questionIntent.putExtra("orgName", organizations.get(0));
        startActivity(questionIntent);
    }

    public void settingsButtonPressed(View view) {
        if(!DatabaseHelper.getInstance().isInternetAvailable()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        Intent preferenceIntent = new Intent(this, PreferencesActivity.class);
        startActivity(preferenceIntent);
    }

    @Override
    public void onListFragmentInteraction(QuestionSeries series, String orgName) {
        if(!DatabaseHelper.getInstance().isInternetAvailable()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            startActivity(intent);
            return;
        }

        Intent questionIntent = new Intent(this, QuestionActivity.class);
        questionIntent.putExtra("QuestionSeries", series);
        questionIntent.putExtra("orgName", orgName);
        startActivity(questionIntent);
    }

    @Override
    public void onRecyclerViewLoaded(int totalQuestionsRemaining, int totalQuestionsAvailable) {
        // Runs on every callback, so the view reflects the flag as it stands after this call. Once
        // any callback reports questions, later callbacks keep the list shown.
        if(totalQuestionsAvailable > 0) {
            allSeriesFinished = false;
        }

        Log.e("TOTAL SIZE LEFT: ", "" + totalQuestionsAvailable);

        if(allSeriesFinished) {
            findViewById(R.id.organizationSeriesRecyclerView).setVisibility(View.GONE);
            findViewById(R.id.confettiHatImageView).setVisibility(View.VISIBLE);
            findViewById(R.id.wellDoneLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.upToDateLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.startButton).setVisibility(View.GONE);
        }
        else {

            findViewById(R.id.organizationSeriesRecyclerView).setVisibility(View.VISIBLE);
            findViewById(R.id.confettiHatImageView).setVisibility(View.GONE);
            findViewById(R.id.wellDoneLabel).setVisibility(View.GONE);
            findViewById(R.id.upToDateLabel).setVisibility(View.GONE);
            findViewById(R.id.startButton).setVisibility(View.VISIBLE);

            // Restores the scale and alpha that loadQuestionSeries removed.
            recyclerView.animate().scaleX(1f).scaleY(1f).alpha(1.0f).setDuration(300).start();
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void errorOnLoadingSeries(VolleyError error, final String orgName) {
        // With no network response, for example a timeout or no connection, a generic error is
        // shown and the spinner stops.
        if(error.networkResponse == null){

            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Something went wrong. Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("Okay", null)
                    .create()
                    .show();

            swipeRefreshLayout.setRefreshing(false);

            return;
        }

        // A 401 means the organization's registration was not accepted. If it is the only
        // registration, all preferences are cleared and the registration screen replaces the task.
        // Otherwise only that organization is removed and the list reloads through onRefresh.
        if(error.networkResponse.statusCode == 401) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("Error");
            alertBuilder.setMessage(orgName + " has been removed from your device.")
                    .setCancelable(false)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(DatabaseHelper.getInstance().getRegistrations().keySet().size() == 1) {
                                DatabaseHelper.getInstance().clearPreferences();

                                Intent registerActivity = new Intent(HomeActivity.this, RegisterActivity.class);
                                registerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(registerActivity);
                            }
                            else {
                                DatabaseHelper.getInstance().removeRegistration(orgName);
                                onRefresh();
                            }
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Something went wrong. Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("Okay", null)
                    .create()
                    .show();

            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // Also called from the 401 dialog, so removing a registration reloads the list through the
        // same path.
        if(!DatabaseHelper.getInstance().isInternetAvailable()){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        allSeriesFinished = true;
        loadQuestionSeries();
    }
}
