/*
 * Runs joining an event against the stub server from WithStub: the PIN typed on the PIN tab, or a
 * code handed to the QR scanner, is verified, and then PollGround opens. The test checks the event
 * data PollGround receives through its static fields, and it checks each failure path: an unknown
 * PIN or code, no server, and leaving a tab before its answer comes back. The helper answered
 * waits for the app's background requests to end, so a test can prove that an answer arriving late
 * starts nothing.
 */
package com.rentatro.pollhosterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.zxing.Result;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining by PIN and by QR code, against the stub event server. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest extends WithStub {

    /**
     * The CodeVerification built by the last pinTab or qrTab, used by started to look for
     * activities it launched.
     */
    CodeVerification screen;

    KeyCode pinTab() {
        CodeVerification.currtab = true;
        screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        return (KeyCode) Screen.fragment(screen, R.id.CodeHandler);
    }

    QRScanner qrTab() {
        CodeVerification.currtab = false;
        // Camera granted before setup, so the QR tab starts its scanner without a permission
        // answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        return (QRScanner) Screen.fragment(screen, R.id.CodeHandler);
    }

    /** Scans code as the camera does: the scanner stops its preview and drops its handler first. */
    void scan(QRScanner scanner, String code) {
        // Clears the handler and stops the preview first, as the camera does after a decode, so
        // the tests can check whether handling the result sets them again.
        QRScanner.mScannerView.setResultHandler(null);
        QRScanner.mScannerView.stopCameraPreview();
        scanner.handleResult(new Result(code, null, null, null));
    }

    /** The handler that the scanner's next scan goes to; null while the preview is stopped. */
    Object scansGoTo() throws Exception {
        // Reads the private mResultHandler field of ZXingScannerView by reflection, because the
        // view offers no getter for it.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        return handler.get(QRScanner.mScannerView);
    }

    /** Waits for the app's requests to the server to end, then runs what they posted. */
    void answered() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one after another, so this countdown runs only after
        // every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails if the queue has not drained within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Then runs the results those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() throws InterruptedException {
        // Verification answers asynchronously, so the test waits for the start instead of reading
        // it at once.
        Screen.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, "an activity to start");
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pinOfAnEventOpensPollGround() throws Exception {
        pinTab().otpOne.setText("1234");

        assertEquals(PollGround.class.getName(), started().getComponent().getClassName());
        // PIN 1234 gives Town Hall, id 7, in live mode.
        assertEquals("Town Hall", PollGround.eventName);
        assertEquals("Quarterly meeting of the whole team", PollGround.description);
        assertEquals(7, PollGround.eventId);
        assertEquals("live", PollGround.eventMode);
    }

    @Test
    public void wrongPinShowsVerificationDialogWhoseOkClearsTheField() throws Exception {
        KeyCode keyCode = pinTab();
        keyCode.otpOne.setText("9999");
        Screen.idleUntil(() -> ShadowDialog.getLatestDialog() != null, "verification_dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());

        // OK closes the dialog and empties the PIN field, so the participant can type again.
        dialog.findViewById(R.id.txtOk).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("", keyCode.otpOne.getText().toString());
    }

    @Test
    public void pinWithNoServerToastsAuthenticationFailed() throws Exception {
        stub.stop();
        pinTab().otpOne.setText("1234");

        // The toast comes only after the failed request, so the test waits for that exact text.
        Screen.idleUntil(() -> "Authentication Failed, please retry".equals(ShadowToast.getTextOfLatestToast()), "the toast");
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void scannedCodeOfAnEventOpensPollGround() throws Exception {
        // A code of 5678 gives Product Launch, id 8.
        qrTab().handleResult(new Result("5678", null, null, null));

        assertEquals(PollGround.class.getName(), started().getComponent().getClassName());
        assertEquals("Product Launch", PollGround.eventName);
        assertEquals("Questions from the audience", PollGround.description);
        assertEquals(8, PollGround.eventId);
    }

    @Test
    public void unknownScannedCodeShowsKeyErrorWhoseOkScansAgain() throws Exception {
        QRScanner scanner = qrTab();
        scan(scanner, "0000");

        Screen.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the Key Error dialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Key Error", shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
        // No handler is set while the Key Error dialog is open, so no scan can arrive behind it.
        assertEquals(null, scansGoTo());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the positive button gives the handler back to the scanner.
        assertEquals(scanner, scansGoTo());
    }

    @Test
    public void scanWithNoServerShowsConnectionLostWhoseOkScansAgain() throws Exception {
        stub.stop();
        QRScanner scanner = qrTab();
        scan(scanner, "5678");

        Screen.idleUntil(() -> ShadowDialog.getLatestDialog() != null, "connection_lost");
        assertEquals(true, Screen.describe(screen).contains("Connection lost"));

        ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
        // OK on connection_lost also gives the handler back to the scanner.
        assertEquals(scanner, scansGoTo());
    }

    @Test
    public void leavingATabBeforeItsAnswerOpensNothing() throws Exception {
        pinTab().otpOne.setText("1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CodeVerification.qrcode.performClick();
        // Runs the tab swap now, before the PIN's answer arrives.
        screen.getFragmentManager().executePendingTransactions();
        answered();
        // The answer to the PIN arrived after its tab had been left, and it opened nothing.
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());

        scan((QRScanner) Screen.fragment(screen, R.id.CodeHandler), "5678");
        // The same holds in reverse: leaving the QR tab right after a scan drops that scan's
        // answer.
        CodeVerification.eventcode.performClick();
        screen.getFragmentManager().executePendingTransactions();
        answered();
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }
}
