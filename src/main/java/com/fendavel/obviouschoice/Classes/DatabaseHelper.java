/*
 * A process-wide singleton for networking and on-device storage, set up when the application
 * starts. onCreate stores the instance in a static field and prepares two preference files:
 * "MyPreferences" for the cached user, and "Registrations", which maps each registration key to an
 * auth token. It also starts a Volley queue and picks a current token. Endpoint methods build JSON
 * bodies and send them through makeJsonObjectRequest (header "auth-code") or
 * makeJsonObjectRequestWithAuth (header "Authorization"). Results go to a CompletionHandler. The
 * authToken field is shared state, which addRegistration, removeRegistration and clearPreferences
 * keep in step with the Registrations file.
 */
package com.fendavel.obviouschoice.Classes;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends Application {

    /**
     * The request helpers call exactly one of these methods per request, after Volley delivers the
     * response or error.
     */
    public interface CompletionHandler {
        void onResponse(JSONObject callback);
        void onError(VolleyError error);
    }

    private String baseUrl;
    /**
     * Set only in onCreate. Until then getInstance returns null.
     */
    private static DatabaseHelper ourInstance;
    private RequestQueue requestQueue;
    private User user;
    /**
     * The empty string means there is no current token, and isUserLoggedIn depends on that. The
     * field is public, and the messaging service reads it directly.
     */
    public  String authToken;
    private SharedPreferences registrationPrefs;
    private SharedPreferences.Editor registrationPrefsEditor;

    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;

    public static DatabaseHelper getInstance() {
        return ourInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The base URL comes from a system property, with a built-in fallback. Endpoint paths are
        // appended with no separator, so the value has to end with a slash.
        baseUrl = System.getProperty("obviouschoice.apiBaseUrl", "http://api.service.example/mobile/v1/");
        authToken = "";
        // The instance must be assigned before setupDatabaseHelper runs, because that method
        // reaches preferences and the cache directory through ourInstance.
        ourInstance = this;
        ourInstance.setupDatabaseHelper();
    }

    private void setupDatabaseHelper() {
        // Setup sharedPreferences.
        sharedPreferences = ourInstance.getSharedPreferences("MyPreferences", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        registrationPrefs = ourInstance.getSharedPreferences("Registrations", MODE_PRIVATE);
        registrationPrefsEditor = registrationPrefs.edit();

        // Setup Networking.
        Cache cache = new DiskBasedCache(ourInstance.getCacheDir(), 1024*1024);

        Network network = new BasicNetwork(new HurlStack());

        // Joins the 1 MiB (1024*1024 bytes) disk cache built above with a HurlStack network.
        requestQueue = new RequestQueue(cache, network);

        // Without start() the queue's dispatch threads never run, and added requests would sit
        // unsent.
        requestQueue.start();

        // Fetch saved user.
        user = fetchUserLocally();

        // Fetch auth token.
        if (getRegistrations().size() > 0) {
            // Takes the token of whichever key comes first in getAll's map. SharedPreferences
            // gives no key order, so with several registrations the one chosen is not fixed.
            authToken = getRegistrations().get(getRegistrations().keySet().toArray()[0].toString()).toString();
        }
        // Logs only whether a token exists, never its value.
        Log.e("USER TOKEN", "Token: " + (authToken.equals("") ? "none" : "set"));
    }

    /**
     * Always a POST to baseUrl + urlString, with the auth code in a custom header. addOrg uses it,
     * since no auth token exists yet at that point. A null jsonObject sends the request without a
     * body.
     */
    public void makeJsonObjectRequest(final String urlString, final String authCode, JSONObject jsonObject, final CompletionHandler callback) {

        final String url = baseUrl + urlString;

        if (jsonObject != null) {
            Log.e("Web Service", "Body for " + urlString);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("Web Service", "Response " + urlString);
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Web Service ERROR", "Error for "+urlString+":\n"+error.toString());
                try {
                    // networkResponse is null when no response arrived, for example on a timeout.
                    // The resulting exception, like an unparsable body, falls into the catch, so
                    // logging never stops the callback below.
                    String errorJSON = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    Log.e("ERROR Response", new JSONObject(errorJSON).toString());
                } catch (Exception e) {
                    Log.e("ERROR Response", "No/invalid error response.");
                }
                callback.onError(error);
            }
        }) {

            // The content type is given both here and in getBodyContentType. Volley takes the body
            // type from the latter.
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("auth-code", authCode);

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Same flow as makeJsonObjectRequest, except the caller picks the HTTP method as a
     * Request.Method constant. The token parameter shadows the field of the same name and is sent
     * as given, with no scheme prefix.
     */
    public void makeJsonObjectRequestWithAuth(final String urlString, final String authToken, JSONObject jsonObject, int requestType, final CompletionHandler callback) {
        final String url = baseUrl + urlString;

        if (jsonObject != null) {
            Log.e("Web Service (Auth)", "Body for " + urlString);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestType, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("Web Service (Auth)", "Response for " + urlString);
                callback.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Web Service ERROR", "Error for "+urlString+":\n"+error.toString());
                try {
                    String errorJSON = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    Log.e("ERROR Response", new JSONObject(errorJSON).toString());
                } catch (Exception e) {
                    Log.e("ERROR Response", "No/invalid error response.");
                }
                callback.onError(error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", authToken);

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The body carries device_uuid from getDeviceUuid, the fixed type "Android", and a string such
     * as "Maker, Android Version: 13". The server response goes back to the caller unchanged.
     */
    public void addOrg(String authCode, final CompletionHandler callback) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("device_uuid", getDeviceUuid());
            parameters.put("device_type", "Android");
            parameters.put("device_info", Build.MANUFACTURER+", Android Version: "+Build.VERSION.RELEASE);

            makeJsonObjectRequest("add_org", authCode, parameters, new CompletionHandler() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    callback.onResponse(jsonObject);
                }

                @Override
                public void onError(VolleyError error) {
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            // Only the put calls can throw here. In that case no request is sent and the callback
            // is never called.
            e.printStackTrace();
        }
    }

    /**
     * Uses the token passed in rather than the current authToken, so any registration can be
     * removed.
     */
    public void removeOrg(String authToken, final CompletionHandler callback) {
        makeJsonObjectRequestWithAuth("remove_org", authToken, null, Request.Method.POST, new CompletionHandler() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                callback.onResponse(jsonObject);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Uses the current authToken field.
     */
    public void logoutUser(final CompletionHandler callback) {
        makeJsonObjectRequestWithAuth("logout", authToken, null, Request.Method.POST, new CompletionHandler() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                callback.onResponse(jsonObject);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    public void getHome(String orgName, final CompletionHandler callback) {
        // Looks up the token stored under orgName, and falls back to the current authToken when
        // that organisation has no entry. For example, getHome("A") with no key "A" sends the
        // current token.
        String authCode = registrationPrefs.getString(orgName, this.authToken);
        makeJsonObjectRequestWithAuth("home", authCode, null, Request.Method.POST, new CompletionHandler() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                callback.onResponse(jsonObject);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    public void getNextQuestion(String orgName, int questionSeriesID, final CompletionHandler callback) {
        String authCode = registrationPrefs.getString(orgName, this.authToken);
        Log.i(orgName, "getNextQuestion: " + Integer.toString(questionSeriesID));
        try {
            JSONObject parameters = new JSONObject();
            // The ID is sent as a string, so 7 becomes "7".
            parameters.put("question_series_id", Integer.toString(questionSeriesID));

            makeJsonObjectRequestWithAuth("next_question", authCode, parameters, Request.Method.POST, new CompletionHandler() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    callback.onResponse(jsonObject);
                }

                @Override
                public void onError(VolleyError error) {
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void answerQuestion(String orgName, int questionID, ArrayList<String> answerOptions, final CompletionHandler callback) {
        String authCode = registrationPrefs.getString(orgName, this.authToken);
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("question_id", Integer.toString(questionID));
            // The ID is sent as a string, and the answers as a JSON array of the given strings,
            // for example ["x","y"].
            parameters.put("answers", new JSONArray(answerOptions));

            makeJsonObjectRequestWithAuth("answer_question", authCode, parameters, Request.Method.POST, new CompletionHandler() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    callback.onResponse(jsonObject);
                }

                @Override
                public void onError(VolleyError error) {
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both handlers are empty, so a failed registration is silent. The logs record only whether
     * each value is present.
     */
    public void registerDeviceToken(String deviceToken, String authCode) {
        Log.d("RegisteredDevice", "Firebase Token: " + (deviceToken == null ? "none" : "set"));
        Log.d("RegisteredDevice", "Auth Token: " + (authCode == null ? "none" : "set"));
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("device_token", deviceToken);
            parameters.put("device_type", "Android");

            makeJsonObjectRequestWithAuth("device_token", authCode, parameters, Request.Method.POST, new CompletionHandler() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getUserPreferences(final CompletionHandler callback) {
        // Always uses the token of the first key in the Registrations map.
        String authCode = getRegistrations().get(getRegistrations().keySet().toArray()[0].toString()).toString();
        makeJsonObjectRequestWithAuth("user_preferences", authCode, null, Request.Method.GET, new CompletionHandler() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                callback.onResponse(jsonObject);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    public void saveUserPreferences(String timezone, String preferredTime, boolean emailNotification, boolean pushNotification, final CompletionHandler callback) {
        try {
            JSONObject parameters = new JSONObject();

            // Setup the preferences sub-object.
            JSONObject preferences = new JSONObject();
            preferences.put("timezone", timezone);
            preferences.put("notification_time", preferredTime);
            preferences.put("email_notification", emailNotification);
            preferences.put("push_notification", pushNotification);

            // Add the preferences to the parameters object.
            parameters.put("preferences", preferences);

            // The same {"preferences":{...}} body is posted once per saved registration, each time
            // with that registration's token. The callback therefore fires once per registration:
            // three registrations give three calls, and none give no call and no request.
            Map<String, ?> savedRegistrations = getRegistrations();
            for (Map.Entry<String, ?> entry : savedRegistrations.entrySet()) {
                makeJsonObjectRequestWithAuth("user_preferences", entry.getValue().toString(), parameters, Request.Method.POST, new CompletionHandler() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        callback.onResponse(jsonObject);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        callback.onError(error);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the in-memory user and copies six of its fields into "MyPreferences". apply()
     * writes to disk in the background.
     */
    public void saveUserLocally(User user) {
        this.user = user;

        // Save to sharedPreferences.
        editor.putInt("orgUserId", user.getOrgUserId());
        editor.putString("title", user.getTitle());
        editor.putString("firstName", user.getFirstName());
        editor.putString("lastName", user.getLastName());
        editor.putString("email", user.getEmail());
        editor.putString("timezone", user.getTimezone());
        editor.apply();
    }

    public User fetchUserLocally() {
        // The key "orgUserId" marks a saved user, and without it the method returns null. Missing
        // strings come back as "" and a missing ID as -1.
        if (sharedPreferences.contains("orgUserId")) {

            int orgUserID = sharedPreferences.getInt("orgUserId", -1);
            String title = sharedPreferences.getString("title", "");
            String firstName = sharedPreferences.getString("firstName", "");
            String lastName = sharedPreferences.getString("lastName", "");
            String email = sharedPreferences.getString("email", "");
            String timezone = sharedPreferences.getString("timezone", "");

            User user = new User();
            user.setOrgUserId(orgUserID);
            user.setTitle(title);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setEmail(email);
            user.setTimezone(timezone);

            return user;
        }

        return null;
    }

    /**
     * commit() clears both files synchronously. Resetting the token makes isUserLoggedIn false,
     * and the in-memory user field is left as it is.
     */
    public void clearPreferences() {
        editor.clear().commit();
        registrationPrefsEditor.clear().commit();
        authToken = "";
    }

    public boolean isUserLoggedIn() {
        if (!authToken.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A new token becomes current only when none is set. Later registrations are stored without
     * switching to them. commit() writes synchronously, so getRegistrations sees the entry at
     * once.
     */
    public void addRegistration(String registrationKey, String authToken) {
        if (this.authToken.equals("")) {
            this.authToken = authToken;
        }

        registrationPrefsEditor.putString(registrationKey, authToken);
        registrationPrefsEditor.commit();
    }

    /**
     * After removal, the current token moves to the first remaining registration, or to "" when
     * none is left.
     */
    public void removeRegistration(String registrationKey) {
        registrationPrefsEditor.remove(registrationKey);
        registrationPrefsEditor.commit();
        if (getRegistrations().size() > 0) {
            authToken = getRegistrations().get(getRegistrations().keySet().toArray()[0].toString()).toString();
        } else {
            authToken = "";
        }
    }

    public Map<String, ?> getRegistrations() {
        return registrationPrefs.getAll();
    }

    public User getCurrentUser() {
        return user;
    }

    public String getDeviceUuid() {
        // The identifier is Build.SERIAL followed directly by the Secure ANDROID_ID, with no
        // separator.
        return Build.SERIAL+Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The server's "error_message" for a failed request, or the generic message when there is no
     * response or its body does not parse.
     */
    public static String errorMessage(VolleyError error) {
        try {
            // A null networkResponse, a body that is not JSON, and a missing "error_message" key
            // all end in the catch.
            return new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getString("error_message");
        } catch (Exception e) {
            return "Something went wrong. Please try again.";
        }
    }

    /**
     * Runs the ping command, which a system property can override, and blocks the calling thread
     * in waitFor until it exits. Exit code 0 counts as reachable.
     */
    public boolean isInternetAvailable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(System.getProperty("obviouschoice.pingCommand", "/system/bin/ping -c 1 8.8.8.8"));
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }

        // A failed exec or an interrupted wait also yields false.
        return false;
    }
}
