/*
 * Tests time synchronisation without a network. A URL stream handler factory answers every HTTPS
 * request in the JVM with FakeServer, whose Date header is steered through the timeserver.offset
 * and timeserver.delay system properties. TimeSyncService is run by hand, and the delta it stores
 * in the default shared preferences is read back. The tests also check NetworkTime's offset and
 * error cases, and that TotpProvider shifts its codes by the stored delta.
 */
package drarano.cylocklite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import drarano.cylocklite.e.NetworkTime;
import drarano.cylocklite.f.TotpProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    /** The time server, answered inside the JVM: Date = now + t5.offset after t5.delay ms; t5.offset "io" fails. */
    static class FakeServer extends HttpsURLConnection {
        FakeServer(URL url) { super(url); }
        /**
         * The sleep runs before the clock is read, so the delay counts toward the request's
         * duration and the returned Date is still offset from the moment of answering. A missing
         * or non-numeric property falls back to 0 through Long.getLong.
         */
        @Override public long getDate() {
            try { Thread.sleep(Long.getLong("timeserver.delay", 0)); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return System.currentTimeMillis() + Long.getLong("timeserver.offset", 0);
        }
        /**
         * HttpsURLConnection declares these methods abstract, so they are stubbed with empty
         * results; connect does nothing, so no socket is ever opened.
         */
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public void connect() { }
    }

    Context app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SSLContext.getInstance("TLS").init(null, null, null);
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call, so the property records that the factory is installed and later setUp runs
        // skip it.
        if (System.getProperty("timeserver.https") == null) {
            System.setProperty("timeserver.https", "set");
            // Returning null for every protocol except https leaves the JVM's default handlers in
            // place for those protocols.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    // The check runs when the connection is opened, so an offset of "io" makes the
                    // request fail before FakeServer exists.
                    if ("io".equals(System.getProperty("timeserver.offset"))) throw new IOException("unreachable");
                    return new FakeServer(u);
                }
            });
        }
        // Clears any delay left by an earlier test; timeserver.offset is left as it was, and each
        // test sets it through server before use.
        System.clearProperty("timeserver.delay");
        app = Host.app();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void server(String offset, long delay) {
        System.setProperty("timeserver.offset", offset);
        System.setProperty("timeserver.delay", String.valueOf(delay));
    }

    /**
     * Runs the service's work synchronously on the test thread instead of on the IntentService
     * worker. It returns null when the preference key is absent, which separates "nothing stored"
     * from a stored delta of 0.
     */
    Long syncedDelta(Intent intent) {
        TimeSyncService service = Robolectric.buildIntentService(TimeSyncService.class, intent).create().get();
        service.onHandleIntent(intent);
        service.onDestroy();
        String key = app.getString(R.string.pref_timesync_delta);
        return prefs.contains(key) ? prefs.getLong(key, 0) : null;
    }

    /**
     * An independent reference code. The HMAC-SHA1 input is the 30-second counter as an 8-byte
     * big-endian long. Dynamic truncation takes 4 bytes at the offset given by the low 4 bits of
     * the last hash byte, masks them to 31 bits, reduces them mod 1000000 and zero-pads to six
     * digits. For example, 45000 ms gives counter 1.
     */
    static String rfcTotp(long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("12345678901234567890".getBytes(), "RAW"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % 1000000);
    }

    @Test
    public void mainActivityStartsTimeSyncAndCodesUseTheServerOffset() throws Exception {
        Host.bindStore();
        Host.pastFirstLaunch("me@gmail.com");
        TotpProvider totp = new TotpProvider(app);
        assertEquals(0, totp.getTimeSync().getTimeDelta());
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started;
        do {
            started = shadowOf((android.app.Application) app).getNextStartedService();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(TimeSyncService.class.getName()));
        // The service intent is captured from MainActivity's startup and only then handled, so the
        // fake server is configured before the request goes out.
        server("700", 0);
        long delta = syncedDelta(started);
        // The server adds 700 ms to its own clock reading, and the local end time is read a little
        // later, so the delta lies just under 700; 100 ms of slack absorbs that lag.
        assertTrue("delta " + delta, delta > 600 && delta <= 700);
        assertEquals(delta, totp.getTimeSync().getTimeDelta());
        while (System.currentTimeMillis() % 30000 > 29000) Thread.sleep(100);
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // Overwrites the synced delta with 60000 ms. The expected code uses now + 60000, so both
        // codes fall in the same 30-second step because the wait above left at least a second in
        // the current window.
        prefs.edit().putLong(app.getString(R.string.pref_timesync_delta), 60000).commit();
        assertEquals(rfcTotp(System.currentTimeMillis() + 60000), totp.generateCode(secret));
    }

    @Test
    public void networkTimeOffsetIsServerMinusEndAndSlowOrFailedRequestsThrow() throws Throwable {
        // A 100 ms answer is still accepted, and the offset lands in (-400, -300] because of
        // measurement lag. A 500 ms answer below is rejected instead.
        server("-300", 100);
        long offset = new NetworkTime().getOffset();
        assertTrue("offset " + offset, offset > -400 && offset <= -300);
        server("0", 500);
        assertThrows(NetworkTime.TimeSyncException.class, () -> new NetworkTime().getOffset());
        // The IOException from openConnection is expected to surface as
        // NetworkTime.TimeSyncException, not as the raw IOException.
        server("io", 0);
        assertThrows(NetworkTime.TimeSyncException.class, () -> new NetworkTime().getOffset());
    }

    @Test
    public void timeSyncServiceKeepsOnlyOffsetsUnderOneSecond() {
        Intent intent = new Intent("drarano.cylocklite.action.SYNC_TIME");
        // Offsets of 1500 ms either way leave no stored delta at all, while -900 ms is stored, so
        // only offsets smaller than one second in size are kept.
        server("1500", 0);
        assertNull(syncedDelta(intent));
        server("-1500", 0);
        assertNull(syncedDelta(intent));
        server("-900", 0);
        long delta = syncedDelta(intent);
        assertTrue("delta " + delta, delta > -1000 && delta <= -900);
    }
}
