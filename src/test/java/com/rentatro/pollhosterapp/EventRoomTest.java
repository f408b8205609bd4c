/*
 * Runs the event room, PollGround, against the stub server from WithStub. A participant joins by
 * PIN through CodeVerification, then the stub pushes polls, results, a session end, or drops the
 * connection. The helpers chain in this order: join opens the room and waits for both sockets,
 * publish pushes a poll and returns its fragment, and the vote helpers submit and then check what
 * the stub received or how the screen reacts. Each step waits on the main looper with
 * Screen.idleUntil, because sockets, pushes and screen changes arrive asynchronously.
 */
package com.rentatro.pollhosterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The event room, PollGround, joined by PIN, against the stub event server and its host actions. */
@RunWith(RobolectricTestRunner.class)
public class EventRoomTest extends WithStub {

    /**
     * Set by join, or built directly in the unknown-event test; the tests read most of the room's
     * views through PollGround's static fields.
     */
    PollGround room;

    /** Joins event 1234 by its PIN, as a participant would, until the stub has both sockets. */
    void join() throws Exception {
        // Opens on the PIN tab, so typing the PIN alone starts the verification.
        CodeVerification.currtab = true;
        CodeVerification screen = Robolectric.buildActivity(CodeVerification.class).setup().get();
        ((KeyCode) Screen.fragment(screen, R.id.CodeHandler)).otpOne.setText("1234");
        Screen.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, "PollGround");
        room = (PollGround) Screen.follow(screen);
        // One entry in participants and one results subscriber mean both sockets have joined;
        // pushing a poll any earlier could reach no one.
        Screen.idleUntil(() -> stub.participants("1234").size() == 1 && stub.subscribed("1234") == 1, "the join");
    }

    /** Has the host push poll n, and returns its fragment once it shows. */
    <T> T publish(int n, Class<T> type) throws Exception {
        // The count returned is the number of sockets the poll was sent to, so 1 means only this
        // room received it.
        assertEquals(1, stub.publish("1234", n));
        // Waits until fragmentHandler holds a fragment of the requested type, the sign that the
        // push was shown.
        Screen.idleUntil(() -> type.isInstance(Screen.fragment(room, R.id.fragmentHandler)), type.getSimpleName());
        return type.cast(Screen.fragment(room, R.id.fragmentHandler));
    }

    /**
     * Boxes 0 and 2 are Budget and Roadmap; the results test depends on exactly this vote.
     */
    void voteFirstAndLast(MultipleChoice poll) throws InterruptedException {
        poll.checkBox[0].performClick();
        poll.checkBox[2].performClick();
        poll.submit.performClick();
        // Waits until the stub has stored one vote under 72, the key these tests use for the
        // multiple-choice vote.
        Screen.idleUntil(() -> stub.votes(72).size() == 1, "the vote");
    }

    /** Stops the server and submits: the poll comes back with the connection-lost dialog. */
    void voteThatCannotBeSentBringsThePollBack(View submit) throws InterruptedException {
        // With the server stopped, the submit cannot be delivered.
        stub.stop();
        submit.performClick();
        Screen.idleUntil(() -> ShadowDialog.getLatestDialog() != null, "connection_lost");
        // Runs one more second of queued UI work, so the assertions see the state after any
        // delayed steps and not a passing moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The poll stays visible and the waiting screen hidden, so the participant can submit
        // again.
        assertEquals(View.VISIBLE, PollGround.pollParent.getVisibility());
        assertEquals(View.INVISIBLE, PollGround.waitingScreen.getVisibility());
    }

    /** Waits until the room's old sockets are closed and new ones joined, then has a poll pushed to them. */
    void rejoined(WebSocketClient room, WebSocketClient results, JSONObject join) throws Exception {
        // Requires that both old clients are no longer OPEN and that the stub holds exactly one
        // participant whose join message is a different object from the old one. A rejoin that
        // kept the old sockets or added a second participant would fail here.
        Screen.idleUntil(() -> room.getReadyState() != WebSocket.READYSTATE.OPEN && results.getReadyState() != WebSocket.READYSTATE.OPEN
                && stub.participants("1234").size() == 1 && stub.participants("1234").get(0) != join
                && stub.subscribed("1234") == 1, "the new sockets to join");
        // A poll that reaches the room proves that the new sockets receive pushes.
        publish(1, SingleChoice.class);
        // Still a single results subscriber, so reconnecting did not subscribe twice.
        assertEquals(1, stub.subscribed("1234"));
    }

    void waitingScreenShows() throws InterruptedException {
        Screen.idleUntil(() -> PollGround.waitingScreen.getVisibility() == View.VISIBLE, "the waiting screen");
        // The waiting screen and the poll area swap, so one is visible only while the other is
        // hidden.
        assertEquals(View.INVISIBLE, PollGround.pollParent.getVisibility());
    }

    @Test
    public void roomShowsTheEventJoinsItAndShowsAPushedPoll() throws Exception {
        join();
        assertEquals("1234", room.txtCode.getText().toString());
        assertEquals("Town Hall", PollGround.txtEvent.getText().toString());
        assertEquals("Quarterly meeting of the whole team", PollGround.descView.getText().toString());
        JSONObject joined = stub.participants("1234").get(0);
        // The join message carries the event's id and mode, the same values that verifying PIN
        // 1234 gives in JoinTest.
        assertEquals(7, joined.getInt("event_id"));
        assertEquals("live", joined.getString("event_mode"));

        publish(1, SingleChoice.class);
        assertEquals(View.VISIBLE, PollGround.pollParent.getVisibility());
        // Each pushed poll vibrates the device for 400 ms.
        assertEquals(400, shadowOf((Vibrator) room.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void unknownEventToastsAndGoesBackToCodeVerification() throws Exception {
        // Skips the PIN check and opens the room for an event id the stub does not know.
        PollGround.eventId = 99;
        room = Robolectric.buildActivity(PollGround.class).setup().get();

        Screen.idleUntil(room::isFinishing, "PollGround to close");
        assertEquals("Please Enter The Valid Event Code", ShadowToast.getTextOfLatestToast());
        // The room closes itself and opens CodeVerification again.
        assertTrue(Screen.follow(room) instanceof CodeVerification);
    }

    @Test
    public void singleChoiceSendsTheCheckedOption() throws Exception {
        join();
        SingleChoice poll = publish(1, SingleChoice.class);
        assertEquals("Question #1", poll.pollNum.getText().toString());
        assertEquals("Wednesday", poll.radioButton[1].getText().toString());
        assertEquals(3, poll.radioGroup.getChildCount());

        poll.submit.performClick();
        // Submitting with nothing checked only shows this toast.
        assertEquals("Please! Select an option first", ShadowToast.getTextOfLatestToast());

        poll.radioButton[1].performClick();
        poll.submit.performClick();
        Screen.idleUntil(() -> stub.votes(71).size() == 1, "the vote");
        // The second radio button, Wednesday, is sent as option id 2, and the vote carries the
        // event id 7.
        assertEquals("[2]", stub.votes(71).get(0).getJSONArray("option_id").toString());
        assertEquals(7, stub.votes(71).get(0).getInt("event_id"));
        waitingScreenShows();
    }

    @Test
    public void singleChoiceVoteThatCannotBeSentBringsThePollBack() throws Exception {
        join();
        SingleChoice poll = publish(1, SingleChoice.class);
        poll.radioButton[1].performClick();
        voteThatCannotBeSentBringsThePollBack(poll.submit);
    }

    @Test
    public void multipleChoiceVoteThatCannotBeSentBringsThePollBack() throws Exception {
        join();
        MultipleChoice poll = publish(2, MultipleChoice.class);
        poll.checkBox[0].performClick();
        voteThatCannotBeSentBringsThePollBack(poll.submit);
        // A failed multiple-choice submit also sets the room's status text to Disconnected.
        assertEquals("Disconnected", room.txtStatus.getText().toString());
    }

    @Test
    public void multipleChoiceSendsEveryCheckedOptionInOneVote() throws Exception {
        join();
        MultipleChoice poll = publish(2, MultipleChoice.class);
        assertEquals("Roadmap", poll.checkBox[2].getText().toString());

        poll.submit.performClick();
        assertEquals("Please select at least one option", ShadowToast.getTextOfLatestToast());
        // No option checked means no vote reaches the stub.
        assertTrue(stub.votes(72).isEmpty());

        voteFirstAndLast(poll);
        // Both checked boxes go into one vote as option ids 4 and 6, in box order.
        assertEquals("[4,6]", stub.votes(72).get(0).getJSONArray("option_id").toString());
        waitingScreenShows();
    }

    @Test
    public void imagePollLoadsTheImageOfItsQuestion() throws Exception {
        join();
        DisplayImage poll = publish(3, DisplayImage.class);
        // The image loads asynchronously, so the test waits for the drawable before submitting.
        Screen.idleUntil(() -> poll.img.getDrawable() != null, "the image");

        poll.submit.performClick();
        waitingScreenShows();
    }

    @Test
    public void announcementShowsItsTextAndNumber() throws Exception {
        join();
        AlphaNumeric poll = publish(4, AlphaNumeric.class);
        assertEquals("Lunch is served at noon in the hall", poll.questionView.getText().toString());
        // The heading numbers the announcement after the poll pushed, here 4.
        assertEquals("Announcement #4", poll.txtAnnouncement.getText().toString());

        poll.submit.performClick();
        waitingScreenShows();
    }

    @Test
    public void numericPollBoundsThePickerAndKeepsTheChosenNumber() throws Exception {
        join();
        NumericType poll = publish(5, NumericType.class);
        // The poll fixes the picker's bounds at 1 to 10.
        assertEquals(1, poll.np.getMinValue());
        assertEquals(10, poll.np.getMaxValue());

        poll.np.setValue(7);
        poll.submit.performClick();
        // The static chosenNumber keeps the picked value after submit, and the submit button is
        // disabled so it cannot be sent twice.
        assertEquals(7, NumericType.chosenNumber);
        assertEquals("Submitted Numeric Type", ShadowToast.getTextOfLatestToast());
        assertFalse(poll.submit.isEnabled());
        waitingScreenShows();
    }

    @Test
    public void resultsDrawOneBarPerOptionFromTheVotes() throws Exception {
        join();
        MultipleChoice poll = publish(2, MultipleChoice.class);
        voteFirstAndLast(poll);

        // Pushes the results of poll 2, and only this room receives them.
        assertEquals(1, stub.publishResults("1234", 2));
        Screen.idleUntil(() -> Screen.fragment(room, R.id.fragmentHandler) instanceof Result, "the results");
        Result result = (Result) Screen.fragment(room, R.id.fragmentHandler);
        assertEquals("Which topics shall we cover?", result.txtQues.getText().toString());
        assertEquals(3, result.resultContainer.getChildCount());
        // Each row is option, percent, vote count and bar progress. One ballot picked Budget and
        // Roadmap, so 2 picks in total: 1 of 2 gives 50% each, Hiring gets 0%, and each bar's
        // progress equals its percent.
        String[] rows = {"Budget 50% 1 50", "Hiring 0% 0 0", "Roadmap 50% 1 50"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], result.optiontxt[i].getText() + " " + result.percenttxt[i].getText() + " "
                    + result.total_votes[i].getText() + " " + result.resultBar[i].getProgress());
        }

        // Closing the results returns the room to the waiting screen.
        result.resultSeen.performClick();
        waitingScreenShows();
    }

    @Test
    public void sessionEndClosesPollGround() throws Exception {
        join();
        // Ending the session from the stub makes the room close itself.
        stub.end("1234");

        Screen.idleUntil(room::isFinishing, "PollGround to close");
    }

    @Test
    public void leavingWithYesEndsTheParticipation() throws Exception {
        join();
        // Back asks first, through a dialog, instead of closing the room.
        room.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.txtYes).performClick();
        // Yes finishes the room at once, and the stub drops the participant only later, so the
        // test waits for that.
        assertTrue(room.isFinishing());
        Screen.idleUntil(() -> stub.participants("1234").isEmpty(), "the stub to drop the participant");
    }

    @Test
    public void leavingWithNoStaysInTheRoomOnNewSockets() throws Exception {
        join();
        // Keeps the room's current clients and join message, so rejoined can tell them apart from
        // the new ones.
        WebSocketClient before = PollGround.mWebSocketClient, results = PollGround.resultWebSocketClient;
        JSONObject join = stub.participants("1234").get(0);
        room.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.txtNo).performClick();
        // No closes only the dialog, and the room goes on to reconnect on fresh sockets.
        assertFalse(dialog.isShowing());
        assertFalse(room.isFinishing());
        rejoined(before, results, join);
    }

    @Test
    public void lostAndRegainedConnectionShowInTheStatusAndRejoin() throws Exception {
        join();
        WebSocketClient before = PollGround.mWebSocketClient, results = PollGround.resultWebSocketClient;
        JSONObject join = stub.participants("1234").get(0);
        // The room's listener gets false, so it shows Disconnected and the connection-lost dialog.
        Screen.online(false);
        room.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(room.getMainLooper()).idle();
        assertEquals("Disconnected", room.txtStatus.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Coming back online shows Connected and rejoins on new sockets.
        Screen.online(true);
        room.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(room.getMainLooper()).idle();
        assertEquals("Connected", room.txtStatus.getText().toString());
        rejoined(before, results, join);
    }
}
