/*
 * Shows a fixed array of timezone strings as a list of rows. Tapping anywhere on a row reports
 * that row's current position to the listener, which maps it back to the array.
 */
package com.fendavel.obviouschoice.Activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavel.obviouschoice.R;

public class TimezoneRecyclerViewAdapter extends RecyclerView.Adapter<TimezoneRecyclerViewAdapter.ViewHolder> {

    /**
     * The array is stored as given; its length fixes the row count, since getItemCount reads it
     * directly.
     */
    private final String[] mTimezones;
    private OnListFragmentInteractionListener mListener;

    public TimezoneRecyclerViewAdapter(String[] timezones, OnListFragmentInteractionListener listener) {
        mTimezones = timezones;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_timezonecell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The bind position indexes straight into the array, so positions run from 0 to length
        // minus 1.
        holder.mItem = mTimezones[position];
        holder.mTimezoneLabel.setText(holder.mItem);

        // The click listener is set on the whole row view, not just the label, so the full row
        // area responds to taps.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.getAdapterPosition());
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mTimezones.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTimezoneLabel;
        String mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTimezoneLabel = view.findViewById(R.id.timezoneLabel);
        }

    }

    /**
     * Implemented by the hosting screen; the index refers to a position in the timezone array
     * passed to the constructor.
     */
    public interface OnListFragmentInteractionListener {

        void onListFragmentInteraction(int index);
    }
}
