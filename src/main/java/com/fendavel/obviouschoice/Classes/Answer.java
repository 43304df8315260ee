/*
 * Holds one answer option of a question, built from a server JSON object and passed between
 * Android components as a Parcelable. The JSON constructor fills the required fields and then any
 * selection results that are present. The Parcel constructor and writeToParcel must handle the
 * same six fields in the same order, or an unparcelled answer gets shifted values.
 */
package com.fendavel.obviouschoice.Classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements Parcelable {
    private String uuid;
    private String body;
    private boolean isCorrect;
    private boolean selected;
    private boolean selectionCorrect;
    private int totalSelectedCount;

    /**
     * The required keys "uuid", "body" and "is_correct" are read first. A missing one throws a
     * JSONException, which is only printed, so every field after it keeps its default (null, false
     * or 0). Optional keys that are absent leave selected and selectionCorrect false and the count
     * 0.
     */
    public Answer(JSONObject jsonObject) {
        try {
            uuid = jsonObject.getString("uuid");
            body = jsonObject.getString("body");
            isCorrect = jsonObject.getBoolean("is_correct");

            if (jsonObject.has("selected")) {
                selected = jsonObject.getBoolean("selected");
            }

            if (jsonObject.has("selection_correct")) {
                selectionCorrect = jsonObject.getBoolean("selection_correct");
            }

            if (jsonObject.has("number_of_selection")) {
                totalSelectedCount = jsonObject.getInt("number_of_selection");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each boolean is one byte, and
     * any nonzero value means true.
     */
    protected Answer(Parcel in) {
        uuid = in.readString();
        body = in.readString();
        isCorrect = in.readByte() != 0;
        selected = in.readByte() != 0;
        selectionCorrect = in.readByte() != 0;
        totalSelectedCount = in.readInt();
    }

    public String getUuid() {
        return uuid;
    }

    public String getBody() {
        return body;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The only setter. Every other field is fixed once the object is built from JSON or a Parcel.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectionCorrect() {
        return selectionCorrect;
    }

    public int getTotalSelectedCount() {
        return totalSelectedCount;
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes uuid, body, three flag bytes (1 for true, 0 for false) and then the count. Any change
     * here needs the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(body);
        dest.writeByte((byte) (isCorrect ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (selectionCorrect ? 1 : 0));
        dest.writeInt(totalSelectedCount);
    }
}
