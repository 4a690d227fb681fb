/*
 * Shared Robolectric setup. Before each test it resets ApiStub, which also points the system
 * properties at the server. It then nulls the SDK singletons and initializes the SDK, so every
 * test builds fresh state against the new server. The helpers drive the paused main looper while
 * real threads do the networking. await and settle let queued callbacks run and answers arrive,
 * and openStarted runs whichever activity the SDK last started.
 */
package intercom.intercomsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.RequestQueue;

import intercom.intercomsdk.activities.ConversationsActivity;
import intercom.intercomsdk.api.Engine;
import intercom.intercomsdk.api.RequestManager;
import intercom.intercomsdk.models.AppDetails;
import intercom.intercomsdk.presentation.PresentationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiStub;

/**
 * Starts the SDK as a host app does, against the stand-in server, with fresh singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Tests may reassign this by calling ApiStub.start() again, which wipes the server's state in
     * the middle of a test.
     */
    protected ApiStub stub;
    protected Application app;
    /**
     * Set by openStarted; tests use it to recreate or reach the running activity.
     */
    protected ActivityController<ConversationsActivity> controller;

    @Before
    public void startSdk() throws Exception {
        stub = ApiStub.start();
        app = RuntimeEnvironment.getApplication();
        // Each of these classes must declare a static field named instance, or getDeclaredField
        // throws and setup fails.
        for (Class<?> singleton : new Class<?>[]{AppDetails.class, RequestManager.class, PresentationManager.class}) {
            setField(singleton, null, "instance", null);
        }
        // Runs after ApiStub.start(), so the SDK sees the API URL and proxy properties that
        // start() sets.
        Intercom.initialize(app, stub.apiKey(), stub.appId());
    }

    @After
    public void stopSdk() throws Exception {
        // Stops the Engine's Volley queue, reached by reflection, so its dispatcher threads stop
        // taking requests when the test ends.
        Field queue = Engine.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(engine())).stop();
    }

    /**
     * Pass a null target to set a static field.
     */
    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected Engine engine() {
        return RequestManager.getInstance().doRequest();
    }

    /** Runs the main looper, and waits for the network, until the condition holds (10 s at most). */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper clock 10 ms and then sleeps 10 ms of real time, because
        // idleFor moves only the simulated clock while network answers come on real threads; 1000
        // rounds give 10 s of each.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets answers still on the way arrive: runs the main looper for a while. */
    protected void settle() throws Exception {
        // Thirty rounds: 300 ms of looper time and at least 300 ms of real time, with no condition
        // checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Begins a session through the SDK's start, and returns the listener's error (null on success). */
    protected String beginSession(HashMap<String, Object> attributes) throws Exception {
        // Only the first completion is returned; any later one is ignored.
        final List<String> results = new ArrayList<>();
        Intercom.beginSession(app, attributes, new Intercom.IntercomEventListener() {
            @Override
            public void onComplete(String error) {
                results.add(error);
            }
        });
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    protected void beginSessionFor(String userId) throws Exception {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("user_id", userId);
        attributes.put("email", userId + "@example.com");
        // The listener's error is dropped here; callers that need it use beginSession.
        beginSession(attributes);
    }

    /** The team writes to the user; returns the conversation's id. */
    protected String teamWrites(String userId, String body) throws Exception {
        return stub.adminStart(new JSONObject().put("user_id", userId).put("body", body).put("admin_name", "Sam Admin")).getString("id");
    }

    /** Runs the Messenger from the intent that the SDK started. */
    protected ConversationsActivity openStarted() throws Exception {
        // Consumes the next started activity intent; setup() runs it through create, start and
        // resume, and one second of looper time lets posted work run.
        controller = Robolectric.buildActivity(ConversationsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }
}
