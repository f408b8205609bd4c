/*
 * Shows a single-choice poll question as radio buttons and sends the chosen option to the server
 * over a WebSocket. onCreateView fills the question and number from PollGround statics,
 * generateRadio builds one button for each PollGround.choice entry, and submit maps the checked
 * index to PollGround.optionId. It then animates the send icon and opens a new WebSocketClient to
 * PollGround.vote that sends the vote once connected. A socket error restores the poll view and
 * shows the connection-lost dialog, which also appears when a connectivity change reports no
 * connection. optionId indexes the buttons built from choice, so it must not be longer than
 * choice.
 */
package com.rentatro.pollhosterapp;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleChoice extends Fragment implements ConnectivityReceiver.ConnectivityReceiverListener{
    AutoFitTextView question;
    TextView pollNum;
    JSONArray jsonArray;
    RadioButton[] radioButton;
    RadioGroup radioGroup;
    LinearLayout submit,optionContainer;
    View[] vArray,view;
    ImageView sendIcon;
    LayoutInflater[] mInflaterArray;

    WebSocketClient mWebSocketClient;
    /**
     * i and k are loop counters for the listeners below; SCId holds the id to submit, where 0
     * means nothing was selected.
     */
    int i,k, SCId = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.single_choice, container, false);
        question = (AutoFitTextView)rootView.findViewById(R.id.questionView);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        question.setText(PollGround.singleQ);
        sendIcon = (ImageView) rootView.findViewById(R.id.sendIcon);
        pollNum = (TextView) rootView.findViewById(R.id.pollNum);
        optionContainer = (LinearLayout) rootView.findViewById(R.id.optionContainer);
        // Strips every "Q" from the sequence, so "Q3" shows as "Question #3".
        pollNum.setText("Question #"+PollGround.sequence.replace("Q",""));

        generateRadio();

        // k is a field, so the logging in each listener prints its value at click time,
        // optionId.length, and not the button's index.
        for(k=0; k<PollGround.optionId.length; k++) {
            radioButton[k].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("k=",""+k);
                    everyTimeChk();
                }
            });
        }
        submit = (LinearLayout) rootView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                jsonArray = new JSONArray();
                // Keeps the id of the last checked button; since the buttons share radioGroup, at
                // most one is checked.
                for(i=0; i<PollGround.optionId.length; i++){
                    if(radioButton[i].isChecked()){
                        SCId = PollGround.optionId[i];
                    }
                }
                try {
                    // Wraps the single id in an array, so that option_id is sent as [17] for
                    // option id 17.
                    jsonArray.put(0,SCId);
                } catch (JSONException e){
                    e.printStackTrace();
                }
                try {
                    // An id of 0 is treated as no selection and only shows a toast, with no
                    // animation and no socket.
                    if(SCId != 0) {
                    Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.send_icon_anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.d("WaitingSingle",""+PollGround.waitingScreen);
                            PollGround.waitingScreen.setVisibility(View.VISIBLE);
                            PollGround.pollParent.setVisibility(View.INVISIBLE);
                            PollGround.resultFragment.setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    sendIcon.startAnimation(anim);

                    // Payload looks like
                    // {"event_id":..,"poll_id":..,"option_id":[17],"client_name":..}; it is final
                    // so that onOpen can send it later.
                    final JSONObject result = new JSONObject();
                    result.put("event_id", PollGround.eventId);
                    result.put("poll_id", PollGround.pollId);
                    result.put("option_id", jsonArray);
                    result.put("client_name",PollGround.client_name);

                    // Each submit creates a new client. Draft_17 is the RFC 6455 handshake. The
                    // vote is sent only once the socket opens, and the socket is closed after it.
                    mWebSocketClient = new WebSocketClient(PollGround.vote, new Draft_17()) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            Log.d("Websocket**", "Opened");
                            Log.d("result", String.valueOf(result));
                            // Sends the whole vote as one text frame, then closes at once, so
                            // every vote uses its own connection.
                            send(result.toString());
                            close();
                        }
                        // Replies and closes are ignored. A failed connection brings the poll
                        // back with the connection-lost dialog, so the vote can be sent again.
                        @Override
                        public void onMessage(String s) {
                        }
                        @Override
                        public void onClose(int i, String s, boolean b) {
                        }
                        @Override
                        public void onError(Exception e) {
                            // Socket callbacks run on the client's own thread, so the view changes
                            // are posted to the UI thread through sendIcon.
                            sendIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendIcon.clearAnimation();
                                    PollGround.waitingScreen.setVisibility(View.INVISIBLE);
                                    PollGround.pollParent.setVisibility(View.VISIBLE);
                                    noConnection(false);
                                }
                            });
                        }
                    };
                    // connect() returns at once; the vote goes out only when onOpen fires.
                    mWebSocketClient.connect();
                }else{
                        Toast.makeText(getActivity(), "Please! Select an option first", Toast.LENGTH_SHORT).show();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    return rootView;
    }
    /**
     * Reinstalls a checked-change listener on every button, which repaints it grey_select when
     * checked and dark_grey when not. Button 0 is then painted directly, so its colour matches its
     * state without waiting for a change.
     */
    public void everyTimeChk(){
        for (int j = 0; j < PollGround.optionId.length; j++) {
            final int finalJ = j;
            radioButton[j].setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        Log.d("Checked", "" + finalJ);
                        radioButton[finalJ].setBackgroundColor(getResources().getColor(R.color.grey_select));
                    } else {
                        Log.d("UnChecked",""+finalJ);
                        radioButton[finalJ].setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    }
                }
            });
        }

        if(radioButton[0].isChecked()){
            radioButton[0].setBackgroundColor(getResources().getColor(R.color.grey_select));
        }else{
            radioButton[0].setBackgroundColor(getResources().getColor(R.color.dark_grey));
        }
    }
    public void generateRadio(){
        // With no choices nothing is built and radioButton stays null.
        if (PollGround.choice.length != 0) {
            radioButton = new RadioButton[PollGround.choice.length];
            vArray = new View[PollGround.choice.length];
            view = new View[PollGround.choice.length];
            mInflaterArray = new LayoutInflater[PollGround.choice.length];

            for (int i = 0; i < PollGround.choice.length; i++) {

                mInflaterArray[i] = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The row is inflated with a null root, and the radio button is then removed from
                // its parent, because a view that still has a parent cannot be added to
                // radioGroup.
                vArray[i] = mInflaterArray[i].inflate(R.layout.single_choice_inflator, null);
                radioButton[i] = (RadioButton) vArray[i].findViewById(R.id.chkRadio);

                radioButton[i].setText(PollGround.choice[i]);
                // Ids run 1 to n, so the third button gets 3; distinct ids let RadioGroup keep
                // only one button checked.
                radioButton[i].setId(i+1);

                ((ViewGroup) radioButton[i].getParent()).removeView(radioButton[i]);

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(getActivity(), null);
                params.setMargins(0, 0, 0, 10);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                radioButton[i].setLayoutParams(params);
                // setButtonTintList exists only from API 21, so older devices keep the default
                // button colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    radioButton[i].setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
                }
                radioGroup.addView(radioButton[i]);
            }
            everyTimeChk();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Deliberately skips super: no instance state is saved.
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called by ConnectivityReceiver; only a false value shows anything.
        noConnection(isConnected);
    }
    /**
     * Builds the dialog on every call but shows it only when isConnected is false; when it is true
     * the dialog is never shown.
     */
    public void noConnection(boolean isConnected){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.connection_lost);
        dialog.setTitle("Hoster");
        TextView txtOk = (TextView) dialog.findViewById(R.id.txtOk);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if(!isConnected) {
            dialog.show();
            // Attributes are applied after show() so the dialog fills the screen width and wraps
            // its content height.
            WindowManager.LayoutParams lpStop = new WindowManager.LayoutParams();
            Window windowStop = dialog.getWindow();
            lpStop.copyFrom(windowStop.getAttributes());
            lpStop.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpStop.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowStop.setAttributes(lpStop);

            // if button is clicked, close the custom dialog
            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
