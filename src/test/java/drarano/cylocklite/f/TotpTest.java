/*
 * Tests TotpProvider against six published time and code vectors by moving its clock through the
 * stored time-sync delta, checks that bad secrets throw TotpException, and checks TimeStep's
 * counter arithmetic.
 */
package drarano.cylocklite.f;

import android.content.Context;
import android.preference.PreferenceManager;

import drarano.cylocklite.Host;
import drarano.cylocklite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TotpTest {
    @Test
    public void rfc6238VectorsThroughCorrectedTime() throws Exception {
        Context app = Host.app();
        TotpProvider totp = new TotpProvider(app);
        // Times are in seconds and are scaled to ms for the delta. The delta target minus now
        // places the corrected clock on the vector's time, give or take execution lag. Vectors
        // such as 59 sit in the last second of their step (59 is counter 1), so the lag must stay
        // under a second.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < times.length; i++) {
            // the stored delta moves the clock to the vector's time; its change must reach the cache
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(app.getString(R.string.pref_timesync_delta),
                    times[i] * 1000L - System.currentTimeMillis()).commit();
            assertEquals("t=" + times[i], codes[i], totp.generateCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        }
        // An empty secret and one with a character outside base32 must both be refused with
        // TotpException.
        for (String bad : new String[]{"", "GEZD!NBV"}) {
            try {
                totp.generateCode(bad);
                fail("secret " + bad);
            } catch (TotpException expected) {
            }
        }
    }

    @Test
    public void timeStepCountsWholeStepsFromTheEpoch() {
        // The counter is whole steps: 29 gives 0, and both 30 and 59 give 1. getTimeAt returns the
        // step's start, so 89 maps to counter 2 and then to 60. With a start of 100, time 99 gives
        // -1, so times before the start count below zero rather than rounding to 0.
        TimeStep step = new TimeStep(30);
        assertEquals(0, step.getCounter(29));
        assertEquals(1, step.getCounter(30));
        assertEquals(1, step.getCounter(59));
        assertEquals(2, step.getCounter(60));
        assertEquals(60, step.getTimeAt(step.getCounter(89)));
        assertEquals(-1, new TimeStep(30, 100).getCounter(99));
    }
}
