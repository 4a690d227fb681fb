/*
 * Example: the host app's part, with Robolectric as the host. It starts the stand-in server
 * (stubs/), points the SDK at it, starts the SDK, begins a session, lets the team write through
 * the stand-in's admin call, opens the Messenger and prints what the inbox shows.
 * Run: mvn -B test -Dtest=ExampleHostApp
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import intercom.intercomsdk.Intercom;
import intercom.intercomsdk.R;
import intercom.intercomsdk.activities.ConversationsActivity;
import intercom.intercomsdk.credentialstore.CredentialStore;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        // Sets intercom.api.url, and http.proxyHost/http.proxyPort for the plain-http hosts.
        ApiStub stub = ApiStub.start();
        Application app = RuntimeEnvironment.getApplication();

        Intercom.initialize(app, stub.apiKey(), stub.appId());
        HashMap<String, Object> user = new HashMap<>();
        user.put("user_id", "alice");
        user.put("email", "alice@example.com");
        Intercom.beginSession(app, user, new Intercom.IntercomEventListener() {
            @Override
            public void onComplete(String error) {
                System.out.println("session: " + (error == null ? "begun" : error));
            }
        });
        waitFor(CredentialStore::doesSessionExist);

        // The team writes to the user.
        HttpURLConnection admin = (HttpURLConnection) new URL(System.getProperty("intercom.api.url") + "admin/conversations").openConnection();
        admin.setRequestMethod("POST");
        admin.setDoOutput(true);
        try (OutputStream body = admin.getOutputStream()) {
            body.write(new JSONObject().put("user_id", "alice").put("admin_name", "Sam").put("body", "Your order has shipped.")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("team wrote: " + admin.getResponseCode());

        Intercom.openMessages();
        ConversationsActivity messenger = Robolectric.buildActivity(ConversationsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView inbox = messenger.findViewById(R.id.listView);
        waitFor(() -> inbox.getAdapter().getCount() > 0);

        System.out.println("inbox: " + ((TextView) messenger.findViewById(R.id.appTitleText)).getText());
        for (int i = 0; i < inbox.getAdapter().getCount(); i++) {
            View row = inbox.getAdapter().getView(i, null, inbox);
            System.out.println("  " + ((TextView) row.findViewById(R.id.inbox_row_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.inbox_row_text)).getText());
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
