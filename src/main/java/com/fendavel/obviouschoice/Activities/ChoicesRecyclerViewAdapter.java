/*
 * Lists a question's choices as tappable rows, each drawn with the same unselected icon. A tap is
 * passed to the listener with the row's icon view and its Answer, so the caller can change the
 * icon and record the choice. The adapter keeps no selection state of its own.
 */
package com.fendavel.obviouschoice.Activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.obviouschoice.Classes.Answer;
import com.fendavel.obviouschoice.R;

import java.util.ArrayList;

public class ChoicesRecyclerViewAdapter extends RecyclerView.Adapter<ChoicesRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<Answer> mChoices;
    private OnListFragmentInteractionListener mListener;
    /**
     * Drawable resource id applied to every row at bind time, so a rebind resets any icon the
     * listener changed.
     */
    private int mUnselectedAnswerImage;

    public ChoicesRecyclerViewAdapter(ArrayList<Answer> choices, int unselectedAnswerImage, OnListFragmentInteractionListener listener) {
        mChoices = choices;
        mListener = listener;
        mUnselectedAnswerImage = unselectedAnswerImage;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_answerchoicecell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mChoices.get(position);
        holder.mChoiceLabelView.setText(String.valueOf(holder.mItem.getBody()));
        holder.mChoiceImageView.setImageResource(mUnselectedAnswerImage);

        // holder.mItem is read at click time, so a recycled row reports the answer currently bound
        // to it.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, taps do nothing.
                if (null != mListener) {
                    // Notify the listener which choice was tapped.
                    mListener.onListFragmentInteraction(holder.mChoiceImageView, holder.mItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mChoices.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mChoiceImageView;
        final TextView mChoiceLabelView;
        Answer mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mChoiceImageView = view.findViewById(R.id.radioButtonImageView);
            mChoiceLabelView = view.findViewById(R.id.choiceLabel);
        }
    }

    /**
     * Implemented by the screen hosting the list. It receives the icon view so that view can be
     * updated directly.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ImageView imageView, Answer answer);
    }
}
