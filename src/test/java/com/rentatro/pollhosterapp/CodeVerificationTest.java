/*
 * Drives CodeVerification under Robolectric through its two tabs, which place either the QR
 * scanner or the PIN entry in CodeHandler. The tests go through the camera permission answer and a
 * connectivity broadcast, and they check which fragment shows, the header text and the latest
 * toast or dialog. The static CodeVerification.currtab decides the opening tab: false opens the QR
 * tab and true opens the PIN tab. Each test sets it before it builds the activity.
 */
package com.rentatro.pollhosterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Choosing how to join; a lost connection on the PIN tab. */
@RunWith(RobolectricTestRunner.class)
public class CodeVerificationTest {

    @Before
    public void qrTabFirst() {
        // currtab is static, so a value left by one test, such as a denied camera, would otherwise
        // open the next test's screen on the PIN tab.
        CodeVerification.currtab = false;
    }

    @Test
    public void tabsSwapTheFragmentInCodeHandler() {
        // Granted before setup, so the QR tab starts with the camera already allowed and no
        // permission answer is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CodeVerification screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        assertTrue(Screen.fragment(screen, R.id.CodeHandler) instanceof QRScanner);
        assertEquals("Scan a QR Code", CodeVerification.txtPollCat.getText().toString());

        CodeVerification.eventcode.performClick();
        // The click only queues the fragment swap on the main looper, and idling runs it before
        // the assertions.
        shadowOf(screen.getMainLooper()).idle();
        assertTrue(Screen.fragment(screen, R.id.CodeHandler) instanceof KeyCode);
        assertEquals("Enter the PIN", CodeVerification.txtPollCat.getText().toString());

        CodeVerification.qrcode.performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertTrue(Screen.fragment(screen, R.id.CodeHandler) instanceof QRScanner);
        // Switching back to the QR tab toasts this hint again.
        assertEquals("Please Scan The QR code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedCameraMovesToThePinTabUntilNextTime() {
        CodeVerification screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        // Answers the camera request that the QR tab made at start; a denial swaps in the PIN tab.
        Screen.answerPermission(screen, PackageManager.PERMISSION_DENIED);
        shadowOf(screen.getMainLooper()).idle();

        assertTrue(Screen.fragment(screen, R.id.CodeHandler) instanceof KeyCode);
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The denial is kept in the static currtab, so a fresh CodeVerification opens straight on
        // the PIN tab.
        CodeVerification next = Robolectric.buildActivity(CodeVerification.class).setup().get();
        assertTrue(Screen.fragment(next, R.id.CodeHandler) instanceof KeyCode);
    }

    @Test
    public void grantedCameraKeepsTheQrTabWithTheScanner() throws Exception {
        CodeVerification screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        // The permission must already be recorded as granted when the answer arrives, because the
        // answer alone does not change what the host reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen.answerPermission(screen, PackageManager.PERMISSION_GRANTED);

        // The preview is attached asynchronously, so the test waits until the scanner view has
        // children instead of checking at once.
        Screen.idleUntil(() -> QRScanner.mScannerView.getChildCount() > 0, "the camera preview");
        QRScanner scanner = (QRScanner) Screen.fragment(screen, R.id.CodeHandler);
        assertTrue(QRScanner.mScannerView.isAttachedToWindow());
        // The scanner view must sit inside the fragment's scanning container, and currtab stays
        // false after a grant.
        assertEquals(scanner.scanning, QRScanner.mScannerView.getParent());
        assertFalse(CodeVerification.currtab);
        assertEquals("Please Scan The QR code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionOnThePinTabShowsConnectionLost() {
        CodeVerification.currtab = true;
        CodeVerification screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        assertTrue(Screen.fragment(screen, R.id.CodeHandler) instanceof KeyCode);

        // Makes the host report no network, so when the broadcast reaches ConnectivityReceiver it
        // passes false to the screen's listener.
        Screen.online(false);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(screen.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screen.describe(screen).contains("Connection lost"));
    }
}
