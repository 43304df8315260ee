/*
 * Shows one row per organisation name and fills each row when the server answers for it. Each bind
 * clears the row's series container and requests that organisation's home data from
 * DatabaseHelper. When the answer arrives, one tappable label is added per series and the shared
 * question totals are updated. After as many answers as totalOrgs, the listener receives the
 * totals. Taps and load errors are passed to the listener together with the organisation name.
 */
package com.fendavel.obviouschoice.Activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.Classes.HelveticaNeueTextView;
import com.fendavel.obviouschoice.Classes.QuestionSeries;
import com.fendavel.obviouschoice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One row per registered organisation, listing the question series that the server sends for it.
 * The list of names is held by reference, so the owner resets the public counters and notifies the
 * adapter after changing it.
 */
public class OrganizationSeriesRecyclerViewAdapter extends RecyclerView.Adapter<OrganizationSeriesRecyclerViewAdapter.ViewHolder> {

    /**
     * Read by getItemCount on every layout pass, so a change to the owner's list shows only after
     * a notify call.
     */
    private final ArrayList<String> mOrganizations;
    private OnListFragmentInteractionListener mListener;
    /**
     * Running sums over every organisation answered in the current load, shared by all rows'
     * callbacks; they are zeroed by whichever answer arrives while viewHoldersAdded is 0.
     */
    private int totalQuestionsRemaining, totalQuestionsAvailable;

    /** Organisations whose series have arrived in this load, out of totalOrgs. */
    public int viewHoldersAdded;
    /**
     * Set by the owner; the loaded callback fires only when viewHoldersAdded equals it exactly.
     */
    public int totalOrgs;
    /** The first series with questions left of the first organisation: the one Start opens. */
    public QuestionSeries firstSeries;

    public OrganizationSeriesRecyclerViewAdapter(ArrayList<String> organizations, OnListFragmentInteractionListener listener) {
        mOrganizations = organizations;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_organizationseriescell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Final so that the asynchronous callbacks and the click listeners can capture the name of
        // the row they were created for.
        final String orgName = mOrganizations.get(position);
        holder.mOrganizationLabel.setText(orgName);
        // A recycled holder still holds the labels of its earlier row; without this clear, old
        // series would stay above the new ones.
        holder.mSeriesContainer.removeAllViews();

        DatabaseHelper.getInstance().getHome(orgName, new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The first answer of a load starts the totals afresh.
                    if (viewHoldersAdded == 0) {
                        totalQuestionsRemaining = 0;
                        totalQuestionsAvailable = 0;
                    }

                    // A missing data or question_series key throws into the catch below, so this
                    // organisation never adds to viewHoldersAdded.
                    JSONArray seriesJSON = response.getJSONObject("data").getJSONArray("question_series");
                    for (int i = 0; i < seriesJSON.length(); i++) {
                        final QuestionSeries series = new QuestionSeries(seriesJSON.getJSONObject(i));

                        // Only series with questions left count toward the totals, though every
                        // series still gets a label; for example, series with 3 and 2 left and one
                        // with 0 give remaining 5 and available 2.
                        if (series.getNumberOfUnansweredQuestions() > 0) {
                            totalQuestionsRemaining += series.getNumberOfUnansweredQuestions();
                            totalQuestionsAvailable++;
                            // Only row 0 can set it, and only the first series with questions left
                            // there, because later series find it already set.
                            if (position == 0 && firstSeries == null) {
                                firstSeries = series;
                            }
                        }

                        TextView seriesLabel = new HelveticaNeueTextView(holder.mView.getContext());
                        // The text comes from the questions_left string with name and count, shown
                        // in the tests as, for example, "Hand hygiene: 3 left".
                        seriesLabel.setText(holder.mView.getContext().getString(R.string.questions_left, series.getName(), series.getNumberOfUnansweredQuestions()));
                        seriesLabel.setPadding(0, 24, 0, 24);
                        seriesLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (null != mListener) {
                                    mListener.onListFragmentInteraction(series, orgName);
                                }
                            }
                        });
                        holder.mSeriesContainer.addView(seriesLabel);
                    }

                    // Counted only after the whole array has been parsed; with totalOrgs 2, the
                    // second successful answer in either order triggers onRecyclerViewLoaded.
                    viewHoldersAdded++;
                    if (viewHoldersAdded == totalOrgs && null != mListener) {
                        mListener.onRecyclerViewLoaded(totalQuestionsRemaining, totalQuestionsAvailable);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // An error does not add to viewHoldersAdded, so after a failed organisation the
                // loaded callback does not come in that load.
                if (null != mListener) {
                    mListener.errorOnLoadingSeries(error, orgName);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mOrganizations.size();
    }

    /**
     * Looks up the label and container once when the holder is created, so binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mOrganizationLabel;
        final LinearLayout mSeriesContainer;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mOrganizationLabel = view.findViewById(R.id.organizationNameLabel);
            mSeriesContainer = view.findViewById(R.id.seriesContainer);
        }
    }

    /**
     * Implemented by the screen that owns the list; every call arrives from a server callback or a
     * tap.
     */
    public interface OnListFragmentInteractionListener {
        /** A series was tapped. */
        void onListFragmentInteraction(QuestionSeries series, String orgName);

        /**
         * Every organisation's series have arrived: the questions left in all of them, and how many
         * series still have questions.
         */
        void onRecyclerViewLoaded(int totalQuestionsRemaining, int totalQuestionsAvailable);

        void errorOnLoadingSeries(VolleyError error, String orgName);
    }
}
