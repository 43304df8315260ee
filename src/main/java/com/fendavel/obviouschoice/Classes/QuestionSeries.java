/*
 * Holds a question series from server JSON and passes it between screens as a Parcelable.
 * Unparcelling reads id, name and unanswered count in the same order writeToParcel writes them. A
 * missing JSON key is logged, and that field and all later fields keep their defaults.
 */
package com.fendavel.obviouschoice.Classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSeries implements Parcelable {
    private int id;
    private String name;
    private int numberOfUnansweredQuestions;

    public QuestionSeries(JSONObject jsonObject) {
        try {
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            numberOfUnansweredQuestions = jsonObject.getInt("number_of_unanswered_questions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order must match writeToParcel exactly, because a Parcel has no field names; swapping
     * two reads would mix up the values.
     */
    protected QuestionSeries(Parcel in) {
        id = in.readInt();
        name = in.readString();
        numberOfUnansweredQuestions = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfUnansweredQuestions() {
        return numberOfUnansweredQuestions;
    }

    /**
     * Used by Android to rebuild series sent as an extra, as the home list does when a series is
     * tapped.
     */
    public static final Creator<QuestionSeries> CREATOR = new Creator<QuestionSeries>() {
        @Override
        public QuestionSeries createFromParcel(Parcel in) {
            return new QuestionSeries(in);
        }

        @Override
        public QuestionSeries[] newArray(int size) {
            return new QuestionSeries[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(numberOfUnansweredQuestions);
    }
}
