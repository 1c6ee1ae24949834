/*
 * Sets the shadow TelephonyManager's subscriber id and reads CarrierUtil's carrier code and
 * channel together, one pair for each IMSI.
 */
package com.zaltatro.ringtone.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The carrier every carrier-specific screen branches on comes from the SIM's IMSI prefix. */
@RunWith(RobolectricTestRunner.class)
public class CarrierUtilTest {

    private String carrierOf(String imsi) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
        // Code and channel are joined with a space, so a single equality check covers both.
        return CarrierUtil.getCarrierCode(context) + " " + CarrierUtil.getCarrierChannel(context);
    }

    @Test
    public void imsiPrefixDecidesCarrierAndChannel() {
        // Prefixes 46000 and 46007 give cmm, 46006 gives unc, and 46003 and 20404 give ctm. An
        // unlisted prefix or a missing subscriber id falls back to nonecard, which shares cmm's
        // channel.
        assertEquals("cmm 0%201%202", carrierOf("460001234567890"));
        assertEquals("cmm 0%201%202", carrierOf("460071234567890"));
        assertEquals("unc 0%201%202", carrierOf("460061234567890"));
        assertEquals("ctm 0%203", carrierOf("460031234567890"));
        assertEquals("ctm 0%203", carrierOf("204041234567890"));
        assertEquals("nonecard 0%201%202", carrierOf("310260000000000"));
        // A null subscriber id must not throw; it gets the fallback.
        assertEquals("nonecard 0%201%202", carrierOf(null));
    }
}
