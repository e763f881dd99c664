/*
 * Sets up the shared background for the sync tests before each one runs: the plug-in given
 * Robolectric's Application, a test WorkManager, a ring with battery 87 at ADDRESS, and a
 * MockWebServer that answers every request with responseCode. Subclasses build calls with fields,
 * read requests with nextRequest and check the plug-in's stored settings through prefs.
 */
package cn.evlator.app.plugins.backgroundtest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ring.X6Ring;

/** The plug-in as its host loads it, a ring with battery 87 at ADDRESS, and the user's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncFixture {
    protected static final String ADDRESS = "C0:11:22:33:44:55";

    protected Application context;
    protected BackgroundTest plugin;
    protected MockWebServer server;
    /**
     * Volatile because the server's dispatcher reads it on its own thread, while a test may change
     * it partway through.
     */
    protected volatile int responseCode = 200;
    protected X6Ring ring;

    @Before
    public void setUpPluginRingAndServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Only BLUETOOTH_CONNECT is granted, so tests start with that permission alone.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The test WorkManager has to exist before the plug-in enqueues any work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        plugin = new BackgroundTest();
        plugin.setContext(context);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(responseCode);
            }
        });
        server.start();
        ring = new X6Ring(ADDRESS, 87);
    }

    @After
    public void shutDownServer() throws Exception {
        server.shutdown();
    }

    /**
     * The full set of fields a sync needs; the upload URL points at this test's server, whose port
     * changes from run to run.
     */
    protected JSObject fields(String deviceType) {
        return new JSObject()
                .put("deviceAddress", ADDRESS)
                .put("uploadUrl", server.url("/api").toString())
                .put("token", "secret")
                .put("userCode", "u1")
                .put("userDeviceCode", "d1")
                .put("deviceType", deviceType);
    }

    protected static PluginCall call(JSObject data) {
        return new PluginCall(data);
    }

    protected RecordedRequest nextRequest() throws InterruptedException {
        // Waits up to one second and returns null if no request came, so a test can assert that
        // nothing more was sent.
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    protected SharedPreferences prefs() {
        // The plug-in's settings and last-synced times live in this file, which is why tests read
        // their keys from it.
        return context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }
}
