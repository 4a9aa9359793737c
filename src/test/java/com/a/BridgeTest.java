/*
 * Robolectric tests of com.a.b: initSDK sets the static isLogin flag and logout clears it, and
 * after PAY200 then paysuccess the first UnityPlayer log line, written once per message to the
 * game, is AdsManager buySuccess with the pack's 200.
 */
package com.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void initSdkLogsInAndLogoutLogsOut() {
        b.initSDK();
        assertTrue(b.isLogin);
        new b().logout();
        assertFalse(b.isLogin);
    }

    @Test
    public void paysuccessTellsTheGameTheCoinsOfThePack() {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        // The 200 in the expected message comes from the pack PAY200 selects, not from the empty
        // argument.
        b.PAY200("");
        b.paysuccess();
        assertEquals("AdsManager buySuccess 200", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }
}
