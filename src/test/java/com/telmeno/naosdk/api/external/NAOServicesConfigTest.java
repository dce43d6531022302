/*
 * Checks the SDK log upload and the proxy credentials. After syncSite and then freshProcess,
 * NAOServicesConfig.uploadNAOLogInfo is called while no SDK service is bound, and it must answer
 * exactly once with a JSON success status. setProxy is then checked through the JVM's default
 * Authenticator: proxy challenges get the configured user, and server challenges get nothing.
 */
package com.telmeno.naosdk.api.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telmeno.naologger.AppTestSupport;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.controllers.BackgroundTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Authenticator;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK log upload: without a running service, NAOServicesConfig starts one and uploads through it. */
@RunWith(RobolectricTestRunner.class)
public class NAOServicesConfigTest extends BackgroundTestSupport.FreshProcessAfter {

    @Test
    public void theSdkLogIsUploadedThroughTheServiceItStartsWhenNoneRuns() throws Exception {
        // syncSite leaves site 101 synchronized, with the local cloud as the root URL, before
        // freshProcess unbinds the service.
        Application app = BackgroundTestSupport.syncSite();
        // A later process: the key and the service's name are kept, no service is bound.
        BackgroundTestSupport.freshProcess();
        // The callback may run on another thread while the test polls, so the list must be safe
        // for concurrent use.
        final List<String> answers = new CopyOnWriteArrayList<>();
        NAOServicesConfig.uploadNAOLogInfo(app, "svc-harbour-prod-7f3a", "fix lost near the lobby", new ICallback() {
            @Override public void onSuccess(String message) { answers.add(message); }
            @Override public void onFailure(String message) { answers.add("failure " + message); }
        });
        // Polls at most 100 × 50 ms, about 5 s, and stops at the first answer; the size check that
        // follows also catches a second answer that came in by then.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            AppTestSupport.settle(50);
        }
        assertEquals(1, answers.size());
        // The answer itself is the assertion message, so a failure shows what came back.
        assertTrue(answers.get(0), answers.get(0).contains("\"status\":\"success\""));

        // A proxy with credentials: they answer the proxy's challenge, and no server's.
        NAOServicesConfig.setProxy("localhost", 3128, "proxy-user", "proxy-secret");
        URL cloud = new URL("http://localhost:8080/login.json");
        // Asks for credentials as an HTTP client does after a proxy challenge from localhost:3128
        // (RequestorType.PROXY); the user name must be the one passed to setProxy.
        assertEquals("proxy-user", Authenticator.requestPasswordAuthentication("localhost", null, 3128, "http", "proxy", "basic",
                cloud, Authenticator.RequestorType.PROXY).getUserName());
        // The same host on the server port with RequestorType.SERVER must get null, so the proxy's
        // credentials never answer a server's challenge.
        assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 8080, "http", "cloud", "basic",
                cloud, Authenticator.RequestorType.SERVER));
    }
}
