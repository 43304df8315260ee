/*
 * Binds each answer of a wrongly answered question to a row. Each row shows the answer body,
 * whether the user selected it, whether it is correct, and its share of all selections.
 * AnswerActivity fixes the list, the total selection count and the question type at construction,
 * and nothing here changes them afterwards.
 */
package com.fendavel.obviouschoice.Activities;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.obviouschoice.Classes.Answer;
import com.fendavel.obviouschoice.R;

import java.util.ArrayList;

public class AnswerCorrectRecyclerViewAdapter extends RecyclerView.Adapter<AnswerCorrectRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<Answer> mAnswers;
    private Context mContext;
    /**
     * "multiselect" selects checkbox icons, and any other value selects radio icons.
     */
    private String questionType;
    /**
     * Denominator for every row's percentage.
     */
    private int totalSelected;

    public AnswerCorrectRecyclerViewAdapter(ArrayList<Answer> answers, int totalSelected, String questionType, Context context) {
        mAnswers = answers;
        mContext = context;
        this.questionType = questionType;
        this.totalSelected = totalSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_answercorrectcell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mAnswers.get(position);
        holder.mAnswerLabel.setText(String.valueOf(holder.mItem.getBody()));

        int selectedImage, unselectedImage;
        if(questionType.equals("multiselect")) {
            selectedImage = R.drawable.check_box_selected;
            unselectedImage = R.drawable.check_box;
        }
        else {
            selectedImage = R.drawable.radio_button_selected;
            unselectedImage = R.drawable.radio_button;
        }

        // The icon reflects this user's own selection, independent of whether the answer is
        // correct.
        if(holder.mItem.isSelected()){
            holder.mRadioButtonImageView.setImageResource(selectedImage);
        }
        else {
            holder.mRadioButtonImageView.setImageResource(unselectedImage);
        }

        // Wrong answers get a red incorrect symbol, a light red background and red text. Correct
        // answers keep the row layout's own styling.
        if(!holder.mItem.isCorrect()) {
            holder.mCorrectImageView.setImageResource(R.drawable.incorrect_symbol);
            holder.mCorrectImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.red));

            holder.mBackgroundView.setBackgroundResource(R.drawable.slightly_rounded_light_red_rect);

            holder.mAnswerLabel.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }

        // Truncated percent of all selections. An answer picked 3 times out of 8 gives 0.375*100 =
        // 37.5, shown as 37. Casting to float avoids integer division.
        holder.mPercentageLabel.setText(String.format(holder.mView.getContext().getString(R.string.percentage), (int)((holder.mItem.getTotalSelectedCount() / (float)totalSelected)*100)));
    }

    @Override
    public int getItemCount() {
        return mAnswers.size();
    }

    /**
     * Caches the row's views once per inflated row. The answer text lives in the view with the
     * seriesLabel id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mRadioButtonImageView;
        final ImageView mCorrectImageView;
        final TextView mAnswerLabel;
        final TextView mPercentageLabel;
        final View mBackgroundView;
        /**
         * Replaced on every bind, so it always holds the answer the row currently shows.
         */
        Answer mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mRadioButtonImageView = view.findViewById(R.id.radioButtonImageView);
            mCorrectImageView = view.findViewById(R.id.correctArrow);
            mAnswerLabel = view.findViewById(R.id.seriesLabel);
            mPercentageLabel = view.findViewById(R.id.percentageLabel);

            mBackgroundView = view.findViewById(R.id.backgroundView);
        }
    }
}
