/*
 * Drives one purchase by hand against a live pay server: it picks the PAY method by reflection and
 * confirms the dialog, then steps the main looper itself, echoing each new toast until a final one
 * arrives or 15 seconds pass, and last prints every message the game got.
 */
package com.a;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the game scripts' part: buys the pack named by -Dpack (1, 130, 200, 280) through com.a.b
 * against the pay server named by -Dpay.url, and prints what the player and the game would see.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void buy() throws Exception {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        b.initSDK();
        // The pack property is appended to "PAY", so -Dpack=280 calls b.PAY280(""); a value with
        // no such method throws NoSuchMethodException.
        b.class.getMethod("PAY" + System.getProperty("pack", "130"), String.class).invoke(null, "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        // The positive button is what sends the order, so every later toast comes from the
        // server's answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper looper = shadowOf(getMainLooper());
        int shown = 0;
        String last = "";
        // Stops on a 【模拟回调】 toast, shown for an accepted order, or a ❌ toast, shown for any error,
        // as PayTest checks; otherwise it gives up after 15 s.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && !last.startsWith("【模拟回调】") && !last.startsWith("❌"); ) {
            // An idle looper means the reply's work has not been posted yet, so it sleeps 20 ms
            // instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(20);
                continue;
            }
            // Runs tasks one at a time so each toast is printed before a later one replaces it as
            // the latest.
            looper.runOneTask();
            if (ShadowToast.shownToastCount() > shown) {
                shown = ShadowToast.shownToastCount();
                last = ShadowToast.getTextOfLatestToast();
                System.out.println("toast: " + last);
            }
        }
        System.out.println("game received: " + ShadowLog.getLogsForTag("UnityPlayer").size() + " message(s)");
        ShadowLog.getLogsForTag("UnityPlayer").forEach(log -> System.out.println("  " + log.msg));
    }
}
