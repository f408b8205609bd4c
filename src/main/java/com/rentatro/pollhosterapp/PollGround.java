/*
 * Runs an event's live poll screen, driven by two WebSocket connections to the server named by
 * MyApplication.server: one carries polls and one carries results. onCreate fills the header views
 * from static fields and calls connectWebSocket, which builds the result client and then the poll
 * client. Each client sends the shared obj payload, holding the event id, once after it opens.
 * Poll payloads go to ReadJSON, which parses them into static fields and swaps a fragment for the
 * poll type into fragmentHandler. Result payloads go to ReadResult, which fills static arrays
 * before showing Result, or they end the session. Back press, network changes and resume close and
 * rebuild both clients.
 */
package com.rentatro.pollhosterapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollGround extends Activity implements ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * Poll text fields filled by ReadJSON from each poll payload. eventName and description must
     * already be set when onCreate runs, because it logs them and shows them.
     */
    static String containerType, description, eventName, event_result, pollId, question, singleQ, sequence, multipleQ;
    static JSONObject pollsObject, pollType, jsonResult;
    public static JSONArray jsonArray;
    static JSONArray singleOptions, multipleOptions, resultArray;
    static AutoFitTextView pollQ,pollCat ;
    static JSONObject session;
    /**
     * eventId is sent when each socket opens and is overwritten by every poll payload. totalVotes,
     * participants and resultPollId come from result payloads.
     */
    static int maxNumber, minNumber, eventId, pollsLength, totalVotes, participants, resultPollId;
    static String[] option, choice, checkChoice;
    static int[] checkId, votes, optionId;
    static double[] percent;
    /**
     * Make each client send its opening payload once. Each flag is set back to false before a new
     * client is built, so every reconnect sends it again.
     */
    static Boolean onlyOnce = false, onlyOnceRes = false;
    static URI uri, vote, resultPoint;
    public static WebSocketClient mWebSocketClient;
    public static WebSocketClient resultWebSocketClient;
    static FragmentManager fm;
    static FragmentTransaction transaction;
    static RelativeLayout fragmentHandler;
    static SingleChoice singleChoice;
    static MultipleChoice multipleChoice;
    static TextView txtCode;
    static AutoFitTextView descView,txtEvent;
    public static LinearLayout pollParent;
    static LinearLayout waitingScreen, resultFragment;
    static String announcement;
    static String questionBox, eventMode, client_name;
    /**
     * End-of-session payload, rebuilt each time the leave dialog is confirmed.
     */
    public static JSONObject jsonObjSessEnd = new JSONObject();

    Result results; //Object to call Result Fragment


    TextView txtStatus;

    /**
     * Reason text from the poll socket's last close. onResume reconnects only when it equals
     * "Closed", ignoring case.
     */
    String strClose = "";

    /**
     * Payload shared by both sockets' onOpen. JSONObject.put replaces a key, so repeated puts of
     * event_id update the value rather than add a duplicate.
     */
    JSONObject obj = new JSONObject();

    /**
     * A new MediaPlayer is created for every sound played, so this frees each one once its clip
     * finishes.
     */
    MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll_ground_activity);


        fragmentHandler = (RelativeLayout) findViewById(R.id.fragmentHandler);
        fm = getFragmentManager();

        pollQ = (AutoFitTextView) findViewById(R.id.PollQ);
        pollCat = (AutoFitTextView) findViewById(R.id.pollCat);
        txtCode = (TextView) findViewById(R.id.txtCode);
        txtStatus = (TextView) findViewById(R.id.status);
        waitingScreen = (LinearLayout) findViewById(R.id.waitingScreen);
        resultFragment = (LinearLayout) findViewById(R.id.resultFragment);
        pollParent = (LinearLayout) findViewById(R.id.pollParent);
        txtEvent = (AutoFitTextView) findViewById(R.id.txtEvent);
        descView = (AutoFitTextView) findViewById(R.id.description);

        // ANDROID_ID from the secure settings is stored as client_name and only logged here.
        client_name = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("Device id=", client_name);
        Log.d("Event Name=",eventName);
        Log.d("Title=",description);

        // The empty-string concatenation turns the code into text whatever its declared type.
        txtCode.setText(""+CodeVerification.otp);
        pollCat.setText(eventName);
        pollQ.setText(description);
        descView.setText(description);
        txtEvent.setText(eventName);

        // Sockets are opened only after all views are bound, because the message handlers write to
        // them.
        connectWebSocket();

    }

    /**
     * Rebuilds both clients from scratch. It is called from onCreate, the back dialog's No button,
     * network reconnects and onResume, usually after the old clients were closed.
     */
    public void connectWebSocket() {

        // The result client is built and connected first. A bad poll URI below therefore still
        // leaves the result socket running.
        webSocketResult();
        try {
            vote = new URI("ws://" + MyApplication.server + "/ws/HosterVoteEndPoint");
            uri = new URI("ws://" + MyApplication.server + "/ws/HosterEndPoint");
            Log.d("eventId", eventId + "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Any failure here is ignored, which leaves obj without these keys.
        try {
            obj.put("event_id", eventId);
            obj.put("event_mode", eventMode);
        } catch (Exception e1) {

        }

        onlyOnce = false;
        // Draft_17 is Java-WebSocket's RFC 6455 handshake. Callbacks on this client run on the
        // library's own thread, not the UI thread.
        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {

                Log.i("Websocket", "Opened");


                Log.i("onlyOnce=", "" + onlyOnce);
                // A guard against sending the opening payload twice on the same client.
                if (!onlyOnce) {
                    Log.d("Event Id send connected", obj.toString());
                    mWebSocketClient.send(obj.toString());
                    onlyOnce = true;
                }
            }

            @Override
            public void onMessage(String s) {

                final String message = s;

                Log.d("MEssagEMira=", message);

                // Parsing and all view or fragment changes are moved to the UI thread, because
                // Android views can only be touched there.
                PollGround.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            session = new JSONObject(message);

                            try {
                                // A payload whose success is "invalid" shows a toast and returns
                                // to code entry. Payloads without "success" make getString throw,
                                // and the empty catch lets them through unchanged.
                                if (session.getString("success").equalsIgnoreCase("invalid")) {

                                        Toast toast = Toast.makeText(PollGround.this, "Please Enter The Valid Event Code", Toast.LENGTH_LONG);
                                        View toastView = toast.getView();
                                        toastView.setBackgroundResource(R.color.transparentBG);
                                        toast.show();


                                        Intent in = new Intent(PollGround.this, CodeVerification.class);
                                        startActivity(in);
                                        finish();

                                }


                            }catch(Exception e){}

                            // a payload without a "message" object carries a new poll
                            try {
                                // getJSONObject throws when "message" is missing or is not an
                                // object, and only that case reaches ReadJSON. Payloads holding a
                                // "message" object just trigger the alert below.
                                session.getJSONObject("message");
                            }catch (Exception e){
                                    ReadJSON(session);
                            }

                            // Every payload that parses as JSON, poll or not, vibrates for 400 ms
                            // and plays the pop sound.
                            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);

                            MediaPlayer mp = MediaPlayer.create(PollGround.this, R.raw.pop);
                            vibrator.vibrate(400);
                            mp.setOnCompletionListener(releaseWhenDone);
                            mp.start();

                        } catch (JSONException e) {
                            // Text that is not JSON is only logged, with no alert and no screen
                            // change.
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);

                // The close reason is stored for onResume to decide whether to reconnect.
                strClose = s;
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket hiii", "Error " + e.getMessage());
            }
        };
        // connect() returns at once. onOpen fires later on the client's thread.
        mWebSocketClient.connect();
    }

    /**
     * Static, but it relies on the views and fm that onCreate bound, so it must not run before
     * onCreate. It is called on the UI thread.
     */
    public static void ReadJSON(JSONObject json) {
        Log.d("Entered the ReadJSOn", " block");
        try {

             // The poll area is shown before parsing. A payload missing a field therefore leaves
             // it visible with the previous fragment still inside.
             waitingScreen.setVisibility(View.INVISIBLE);
             resultFragment.setVisibility(View.INVISIBLE);
             pollParent.setVisibility(View.VISIBLE);
                // The event id from the payload replaces the one sent on open.
                eventId = json.getInt("event_id");
                pollId = json.getString("poll_id");
                pollType = json.getJSONObject("polltype");
                containerType = pollType.getString("poll_type");
                sequence = json.getString("poll_seq_no");
               question = json.getString("poll_question");

            // Any poll_type not listed falls to default. That only logs, after the views were
            // already switched.
            switch (containerType) {
                case "single_choice":
                    singleQ = question;
                    singleOptions = json.getJSONArray("poll_options");
                    // Arrays are sized to the option count and filled at the same index. For
                    // example, [{"id":3,"choice":"A"},{"id":7,"choice":"B"}] gives optionId {3,7}
                    // and choice {"A","B"}.
                    optionId = new int[singleOptions.length()];
                    choice = new String[singleOptions.length()];
                    JSONObject[] singleOptionObject = new JSONObject[singleOptions.length()];
                    for (int index = 0; index < singleOptions.length(); index++) {
                        singleOptionObject[index] = singleOptions.getJSONObject(index);
                        optionId[index] = singleOptionObject[index].getInt("id");
                        choice[index] = singleOptionObject[index].getString("choice");
                    }

                    singleChoice = new SingleChoice();
                    try {
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.fragmentHandler,singleChoice);
                        // commitAllowingStateLoss does not throw when the activity has already
                        // saved its state. Any IllegalStateException that does occur is swallowed,
                        // leaving the old fragment in place.
                        transaction.commitAllowingStateLoss();
                    }catch (IllegalStateException ise){
                    }
                    break;

                case "multiple_choice":
                    multipleQ = question;
                    multipleOptions = json.getJSONArray("poll_options");
                    checkId = new int[multipleOptions.length()];
                    checkChoice = new String[multipleOptions.length()];
                    for (int m = 0; m < multipleOptions.length(); m++) {
                        checkId[m] = multipleOptions.getJSONObject(m).getInt("id");
                        checkChoice[m] = multipleOptions.getJSONObject(m).getString("choice");
                    }

                    multipleChoice = new MultipleChoice();
                    try {
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.fragmentHandler,multipleChoice);
                        transaction.commitAllowingStateLoss();
                    }catch (IllegalStateException ise){
                    }
                    break;

                // For image polls, poll_question carries the image URL, which is passed to the
                // fragment under "imageUrl".
                case "image":
                    Log.d("Entered image case", "****");

                    Bundle bundle = new Bundle();

                    bundle.putString("imageUrl", question);


                    DisplayImage imageDisplayFragment = new DisplayImage();
                    imageDisplayFragment.setArguments(bundle);

                    try {
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.fragmentHandler,imageDisplayFragment);
                        transaction.commitAllowingStateLoss();
                    }catch (IllegalStateException ise){
                    }
                    break;

                // Numeric polls carry their allowed range as max_number and min_number.
                case "numeric_type":
                    maxNumber = json.getInt("max_number");
                    minNumber = json.getInt("min_number");

                    NumericType numericType = new NumericType();
                    try {
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.fragmentHandler,numericType);
                        transaction.commitAllowingStateLoss();
                    }catch (IllegalStateException ise){
                    }
                    break;

                case "announcement":
                    // An announcement reuses poll_question as its text.
                    announcement = question;


                    AlphaNumeric alphaNumeric = new AlphaNumeric();
                    try {
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.fragmentHandler,alphaNumeric);
                        transaction.commitAllowingStateLoss();
                    }catch (IllegalStateException ise){
                    }
                    break;
                default:
                    Log.d("SWITCH HANDELLING", "fallen in Default");
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the result client. Its opening payload reuses obj, so it includes event_mode whenever
     * the poll side has already put it there.
     */
    public void webSocketResult() {
        Log.d("Dana===", "");


        try {
            resultPoint = new URI("ws://" + MyApplication.server + "/ws/HosterResultEndPoint");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // The flag is reset so this new client sends its opening payload once.
        onlyOnceRes = false;
        resultWebSocketClient = new WebSocketClient(resultPoint, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {

                Log.d("ResultWebSocket", "Opened");

                Log.d("onlyOnceR=", onlyOnceRes + "*******");
                try {
                    // event_id is put again at open time, so the payload carries whatever eventId
                    // is current by then.
                    obj.put("event_id", eventId);
                } catch (Exception e) {

                }

                if (!onlyOnceRes) {
                    Log.d("Res connect initiated", obj.toString());
                    resultWebSocketClient.send(obj.toString());
                    onlyOnceRes = true;
                }
            }

            @Override
            public void onMessage(String message) {
                event_result = message;
                Log.i("Result Message=", "" + event_result);

                PollGround.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            jsonResult = new JSONObject(message);

                            try {
                                // getBoolean throws when sessionEnd is missing, which jumps to
                                // ReadResult. For example, {"results":[…]} is shown as a result,
                                // while {"sessionEnd":false,"message":{}} changes nothing.
                                if (jsonResult.getBoolean("sessionEnd")) {

                                    Log.d("Session Ended", "****************************************");
                                    // On session end both sockets close and the flags reset before
                                    // the activity finishes.
                                    mWebSocketClient.close();
                                    resultWebSocketClient.close();
                                    onlyOnce = false;
                                    onlyOnceRes = false;
                                    finish();
                                }
                                jsonResult.getJSONObject("message");

                            } catch (Exception ex) {
                                ReadResult(jsonResult);
                            }

                        } catch (JSONException e) {
                            Log.d("Entered the catch", "");
                            e.printStackTrace();
                        }

                        Log.d("eventResult", event_result);
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {

            }

            @Override
            public void onError(Exception e) {

            }
        };
        resultWebSocketClient.connect();
    }

    /**
     * Reads only the first entry of "results". It vibrates and plays the pop sound before parsing,
     * so a malformed result still triggers the alert.
     */
    public void ReadResult(JSONObject resultObject) {

        Log.d("Entered the ReadResult", " block");

        try {

            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);

            MediaPlayer mp = MediaPlayer.create(PollGround.this, R.raw.pop);
            vibrator.vibrate(400);
            mp.setOnCompletionListener(releaseWhenDone);
            mp.start();
            try {
                resultArray = resultObject.getJSONArray("results");
                resultPollId = resultArray.getJSONObject(0).getInt("poll_id");
                participants = resultArray.getJSONObject(0).getInt("participants");
                Log.d("participants", participants + "");
                questionBox = resultArray.getJSONObject(0).getString("poll_question");

                jsonArray = resultArray.getJSONObject(0).getJSONArray("poll_results");
                // total_votes is read from the first poll_results row only.
                totalVotes = jsonArray.getJSONObject(0).getInt("total_votes");
                percent = new double[jsonArray.length()];
                votes = new int[jsonArray.length()];
                option = new String[jsonArray.length()];
                // Builds parallel arrays per row. For example, rows
                // {"perc":60.0,"choice":"A","Vote":3,"total_votes":5} and
                // {"perc":40.0,"choice":"B","Vote":2} give percent {60,40}, option {A,B}, votes
                // {3,2} and totalVotes 5.
                for (int x = 0; x < jsonArray.length(); x++) {

                    percent[x] = jsonArray.getJSONObject(x).getDouble("perc");
                    option[x] = jsonArray.getJSONObject(x).getString("choice");
                    votes[x] = jsonArray.getJSONObject(x).getInt("Vote");


                }

                // A new Result fragment replaces whatever is in fragmentHandler, including the
                // current poll.
                results = new Result();

                    try {
                        Log.i("******","Mira");
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.fragmentHandler, results);
                        transaction.commitAllowingStateLoss();

                    } catch (IllegalStateException ise) {
                    }


            } catch (JSONException e) {

                // A missing key stops parsing part way. Fields already assigned keep their new
                // values, and no fragment is swapped in.
                Log.d("Json", e.toString());
            }

        } catch (Exception e3) {
            e3.printStackTrace();
        }


    }

    /**
     * Converts dp to pixels for this screen's density and truncates the result. For example, 16 dp
     * at density 2.0 gives 32.
     */
    public int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    //to show user can leave poll code after pressing back button

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with a yes/no dialog, so back never simply leaves
        // the screen.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_box);
        dialog.setTitle("Hoster");

        TextView txtYes = (TextView) dialog.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) dialog.findViewById(R.id.txtNo);

        // The dialog cannot be dismissed by back or an outside tap, so one of the two buttons must
        // be chosen.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


        // Width is widened after show(), once the dialog's window attributes exist. Copying them
        // first keeps all other settings.
        WindowManager.LayoutParams lpStop = new WindowManager.LayoutParams();
        Window windowStop = dialog.getWindow();
        lpStop.copyFrom(windowStop.getAttributes());
        lpStop.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpStop.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowStop.setAttributes(lpStop);

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                onlyOnce = false;
                onlyOnceRes = false;

                // A fresh object is built on each press, so no keys are left over from an earlier
                // attempt.
                jsonObjSessEnd = new JSONObject();

                try {
                    jsonObjSessEnd.put("event_id", eventId);
                    jsonObjSessEnd.put("status", "End");
                    jsonObjSessEnd.put("event_mode", eventMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("Both Websocket closed=", jsonObjSessEnd.toString());

                // The same End payload goes to both endpoints before either socket is closed.
                mWebSocketClient.send(jsonObjSessEnd.toString());
                resultWebSocketClient.send(jsonObjSessEnd.toString());

                mWebSocketClient.close();
                resultWebSocketClient.close();

                finish();
            }
        });

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No tears down both clients and reconnects, which sends the opening payloads
                // again, before dismissing the dialog.
                mWebSocketClient.close();
                resultWebSocketClient.close();
                connectWebSocket();
                dialog.dismiss();
            }
        });

    }

    //method to disconnect websocket after closing the hoster app forcibly


	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes both sockets when the activity is destroyed, so no callback outlives it.
        mWebSocketClient.close();
        resultWebSocketClient.close();
    }


    //method to know network state

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called through the listener that onResume registers with MyApplication.
        noConnection(isConnected);
    }

    //method to show network state

    public void noConnection(boolean b) {

        // The dialog is built on every call but shown only when the connection is lost.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.connection_lost);
        dialog.setTitle("Hoster");

        TextView txtOk = (TextView) dialog.findViewById(R.id.txtOk);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (!b) {
            txtStatus.setText("Disconnected");
            // Colors are ARGB ints: opaque red here, and opaque green for the connected state
            // below.
            txtStatus.setTextColor(0xFFFF1317);
            dialog.show();

            WindowManager.LayoutParams lpStop = new WindowManager.LayoutParams();
            Window windowStop = dialog.getWindow();
            lpStop.copyFrom(windowStop.getAttributes());
            lpStop.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpStop.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowStop.setAttributes(lpStop);

            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            txtStatus.setText("Connected");
            txtStatus.setTextColor(0xFF009245);
            // When the network returns, both clients are rebuilt, because a closed WebSocketClient
            // is not reopened here.
            mWebSocketClient.close();
            resultWebSocketClient.close();
            connectWebSocket();
        }
    }

    //method call for the network listening

    @Override
    public void onResume() {
        super.onResume();
        // register connection status listener
        if (strClose.equalsIgnoreCase("Closed")) {
            connectWebSocket();
        }
        // Registered again on every resume, so connectivity callbacks reach this instance.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves nothing extra. Poll and result state lives in static fields rather than in the
        // bundle.
        super.onSaveInstanceState(outState);
    }
}
