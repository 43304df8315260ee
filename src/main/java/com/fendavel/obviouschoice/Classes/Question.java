/*
 * Builds a question from server JSON: id, body and its answers in array order, each made into an
 * Answer. The count of correct answers comes from number_of_answers_correct when that key is
 * present. Otherwise it is counted from answers whose isCorrect is true. A JSONException is
 * logged, and fields read before the error keep their values.
 */
package com.fendavel.obviouschoice.Classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Question {
    private int id;
    private String body;
    private ArrayList<Answer> answers = new ArrayList<>();
    private int numberOfAnswersCorrect;

    public Question(JSONObject jsonObject) {
        try {
            id = jsonObject.getInt("id");
            body = jsonObject.getString("body");

            // Counted here as a fallback; for example, four answers with two correct and no count
            // key give 2.
            int correct = 0;
            JSONArray answersJSON = jsonObject.getJSONArray("answers");
            for (int i = 0; i < answersJSON.length(); i++) {
                Answer answer = new Answer(answersJSON.getJSONObject(i));
                answers.add(answer);
                if (answer.isCorrect()) {
                    correct++;
                }
            }

            // optInt prefers the server's count whenever the key exists, even if it differs from
            // the counted value.
            numberOfAnswersCorrect = jsonObject.optInt("number_of_answers_correct", correct);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public int getNumberOfAnswersCorrect() {
        return numberOfAnswersCorrect;
    }
}
