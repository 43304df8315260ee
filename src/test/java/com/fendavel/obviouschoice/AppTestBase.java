/*
 * Base for the app tests: one stubserver.ApiServer runs per test class, and its base URL and an
 * online ping command are set as obviouschoice system properties. Before each test the server is
 * reset and the ping command is restored. The helpers launch activities through Robolectric,
 * follow the intents the app starts, click views found by text prefix, and read dialogs. Every
 * asynchronous step is awaited with waitFor, which pumps the main looper so that Volley callbacks
 * are delivered.
 */
package com.fendavel.obviouschoice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fendavel.obviouschoice.Activities.AnswerActivity;
import com.fendavel.obviouschoice.Activities.HomeActivity;
import com.fendavel.obviouschoice.Activities.QuestionActivity;
import com.fendavel.obviouschoice.Activities.RegisterActivity;
import com.fendavel.obviouschoice.Classes.DatabaseHelper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the app under Robolectric against the API stand-in from stubs/, with the settings pointed at
 * this machine, and drives it the way a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A test sets this to "false" to make the app act as offline; ONLINE pings the loopback
     * address.
     */
    static final String PING = "obviouschoice.pingCommand";
    static final String ONLINE = "ping -c 1 127.0.0.1";

    protected static stubserver.ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new stubserver.ApiServer();
        // Set before any activity is built, so that requests made in later tests go to this
        // server.
        System.setProperty("obviouschoice.apiBaseUrl", server.baseUrl());
        System.setProperty(PING, ONLINE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshServer() throws Exception {
        // The ping command is restored as well, because a test may have left it set to offline.
        server.reset();
        System.setProperty(PING, ONLINE);
    }

    /** Lets the main looper run, while Volley answers from its own threads, until done holds. */
    protected static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms of looper time plus 10 ms of sleep, about 5 s of looper
        // time, before the assertion below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives Volley's own threads time to post their results to the main
            // looper.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The app as Android starts it: the manifest's launcher activity. */
    protected static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            // The class is loaded from the intent's component name; a name that does not resolve
            // fails the test.
            Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs the activity through create, start and resume, so its onCreate requests
            // have already been sent on return.
            return Robolectric.buildActivity(activity, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started. */
    protected static Intent next(Activity activity) {
        // Waits with peek so the intent stays queued; getNext then removes it, so the next call
        // sees the following start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers with each code on the registration screen, then opens the home screen it leads to. */
    protected static HomeActivity register(String... codes) {
        Intent home = null;
        for (String code : codes) {
            // Each code gets a fresh registration screen, and only the home intent from the last
            // code is opened.
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            ((EditText) register.findViewById(R.id.registrationCodeField)).setText(code);
            register.findViewById(R.id.registerButton).performClick();
            home = next(register);
        }
        return loaded((HomeActivity) open(home));
    }

    protected static HomeActivity loaded(HomeActivity home) {
        SwipeRefreshLayout refresh = home.findViewById(R.id.homeSwipeRefreshLayout);
        // The home screen counts as loaded once its refresh indicator is off.
        waitFor(() -> !refresh.isRefreshing());
        return home;
    }

    /** Taps the series on the home screen and waits for its question. */
    protected static QuestionActivity openSeries(HomeActivity home, String seriesName) {
        click(home, seriesName);
        return loaded((QuestionActivity) open(next(home)));
    }

    protected static QuestionActivity loaded(QuestionActivity question) {
        RecyclerView choices = question.findViewById(R.id.choicesRecyclerView);
        // The question counts as loaded once at least one choice row has been laid out.
        waitFor(() -> choices.getChildCount() > 0);
        return question;
    }

    /** Picks the choices with these texts, submits them and opens the result. */
    protected static AnswerActivity answer(QuestionActivity question, String... choices) {
        for (String choice : choices) {
            click(question, choice);
        }
        question.findViewById(R.id.submitButton).performClick();
        return open(next(question));
    }

    /** Taps the text that starts with prefix, or the row that holds it. */
    protected static void click(Activity activity, String prefix) {
        View view = find(activity.getWindow().getDecorView(), prefix);
        // Climbs from the matched text to the nearest ancestor with a click listener, as with
        // series labels inside a row; the text must exist, since a null from find throws here.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first text view under root whose text starts with prefix, or null. */
    protected static TextView find(View root, String prefix) {
        // Depth-first in child order, with a matching view checked before its children, so the
        // first match on screen order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        // Returns the most recently shown dialog, which may belong to an earlier screen of the
        // same test.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs one of DatabaseHelper's requests to its end: 200, or the error's HTTP status. */
    protected static int status(Consumer<DatabaseHelper.CompletionHandler> request) {
        // A one-element array so the handler can write to it; 0 means still waiting, since no
        // result maps to 0.
        int[] status = {0};
        request.accept(new DatabaseHelper.CompletionHandler() {
            @Override
            public void onResponse(JSONObject response) {
                status[0] = 200;
            }

            @Override
            public void onError(VolleyError error) {
                // -1 when the error carries no network response, so connection failures are told
                // apart from HTTP statuses.
                status[0] = error.networkResponse == null ? -1 : error.networkResponse.statusCode;
            }
        });
        waitFor(() -> status[0] != 0);
        return status[0];
    }
}
