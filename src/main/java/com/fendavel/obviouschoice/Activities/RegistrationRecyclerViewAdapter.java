/*
 * Binds a list of registration names to rows that each carry a remove button. A tap on that button
 * passes the row's current adapter position to the listener, which decides what removal means.
 */
package com.fendavel.obviouschoice.Activities;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.R;

import java.util.ArrayList;

public class RegistrationRecyclerViewAdapter extends RecyclerView.Adapter<RegistrationRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the owner can change the list and then notify the adapter.
     */
    private final ArrayList<String> mRegistrations;
    private OnListFragmentInteractionListener mListener;

    public RegistrationRecyclerViewAdapter(ArrayList<String> registrations, OnListFragmentInteractionListener listener) {
        mRegistrations = registrations;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_registrationcell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The row shows the name string as it is.
        holder.mItem = mRegistrations.get(position);
        holder.mRegistrationLabel.setText(holder.mItem);

        holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after rows above are inserted or removed.
                    mListener.onListFragmentInteraction(holder.getAdapterPosition());
                }

            }
        });

        // The font is loaded from assets through the application context from DatabaseHelper on
        // every bind, not once per holder.
        holder.mRemoveButton.setTypeface(Typeface.createFromAsset(DatabaseHelper.getInstance().getApplicationContext().getAssets(), "fonts/HelveticaNeue-Bold.ttf"));
    }

    @Override
    public int getItemCount() {
        return mRegistrations.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mRegistrationLabel;
        final Button mRemoveButton;
        String mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mRegistrationLabel = view.findViewById(R.id.registrationNameLabel);
            mRemoveButton = view.findViewById(R.id.removeButton);
        }

    }

    /**
     * Implemented by the screen hosting the list; the index is a position in the registration
     * list.
     */
    public interface OnListFragmentInteractionListener {

        void onListFragmentInteraction(int index);
    }
}
