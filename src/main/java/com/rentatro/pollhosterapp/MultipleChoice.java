/*
 * Shows a multiple-choice poll question with one checkbox per option, all read from static
 * PollGround fields, and sends the checked options' ids as one JSON vote over a WebSocket. Submit
 * builds the JSON from the checked boxes, plays a send animation whose end switches to the waiting
 * screen, then opens a short-lived socket that sends the vote on open and closes at once. A socket
 * error undoes the screen switch and reports no connection to the hosting PollGround activity.
 */
package com.rentatro.pollhosterapp;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChoice extends Fragment {

    TextView pollNum;
    ImageView sendIcon;
    /**
     * Indexed like PollGround.multipleOptions, checkChoice and checkId, so box i stands for option
     * i and its id checkId[i].
     */
    CheckBox[] checkBox;
    View[]vArray;
    LinearLayout submit, optionContainer;

    LayoutInflater[] mInflaterArray;
    JSONArray jsonArrayOption;
    /**
     * Rebuilt on every submit and read later by the socket's onOpen on the socket's own thread, so
     * it must be complete before connect is called.
     */
    JSONObject result;
    AutoFitTextView questionView;

    /**
     * Sized to the total number of options, but only the first k slots are filled, where k is how
     * many boxes were checked.
     */
    int optionId[];

    WebSocketClient mWebSocketClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.multiple_choice, container, false);

        optionContainer = (LinearLayout)view.findViewById(R.id.optionContainer);
        questionView = (AutoFitTextView)view.findViewById(R.id.questionView);
        // The PollGround statics must already hold the current question before this view is
        // created.
        questionView.setText(PollGround.multipleQ);

        pollNum= (TextView) view.findViewById(R.id.pollNum);
        sendIcon = (ImageView)view.findViewById(R.id.sendIcon);

        // Every "Q" is removed, so a sequence of "Q3" shows "Question #3".
        pollNum.setText("Question #"+PollGround.sequence.replace("Q",""));

        submit = (LinearLayout)view.findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh array on each click keeps earlier selections out of this vote.
                jsonArrayOption = new JSONArray();
                optionId = new int[PollGround.multipleOptions.length()];

                try {
                    result = new JSONObject();
                    result.put("event_id", PollGround.eventId);
                    result.put("poll_id", PollGround.pollId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // k packs checked options into consecutive slots: with four options and boxes 1
                // and 3 checked, optionId[0]=checkId[1], optionId[1]=checkId[3], and the JSON
                // array holds two ids.
                int k=0;

                for(int i =0;i<PollGround.multipleOptions.length();i++){
                    if(checkBox[i].isChecked()) {
                        optionId[k] = PollGround.checkId[i];
                        try {
                            jsonArrayOption.put(k, optionId[k]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        k++;
                    }
                }

                try {
                    // With nothing checked the method shows a toast and returns before any
                    // animation or connection.
                    if(jsonArrayOption.length() > 0) {

                        Log.d("optionId.length", "" + optionId.length);

                        // The screen switches to waiting when the animation ends, whether or not
                        // the vote has been sent yet; onError switches it back.
                        Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.send_icon_anim);

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Log.d("WaitingMultiple",""+ PollGround.waitingScreen);

                                PollGround.waitingScreen.setVisibility(View.VISIBLE);
                                PollGround.pollParent.setVisibility(View.INVISIBLE);
                                PollGround.resultFragment.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        sendIcon.startAnimation(anim);

                        // These fields are added after the animation starts but still before
                        // connect, so onOpen always sends them.
                        result.put("option_id", jsonArrayOption);
                        result.put("client_name", PollGround.client_name);
                    } else {
                        Toast.makeText(getActivity(),"Please select at least one option",Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Each accepted click makes a new client, closed once it has sent the vote.
                    // Pressing submit again opens another connection and sends the vote again.
                    mWebSocketClient= new WebSocketClient(PollGround.vote, new Draft_17()) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            Log.d("Websocket**", "Opened");
                            // The vote is sent and the socket closed straight away, so no reply
                            // from the server is read here.
                            send(result.toString());
                            close();
                            Log.d("MultipleChoice ", "" + result);
                        }

                        @Override
                        public void onMessage(String s) {

                        }

                        @Override
                        public void onClose(int i, String s, boolean b) {
                        }

                        @Override
                        public void onError(Exception e) {
                            // onError runs off the UI thread, so the view changes are posted to
                            // the send icon's thread.
                            sendIcon.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendIcon.clearAnimation();
                                    PollGround.waitingScreen.setVisibility(View.INVISIBLE);
                                    PollGround.pollParent.setVisibility(View.VISIBLE);
                                    ((PollGround) getActivity()).noConnection(false);
                                }
                            });
                        }
                    };
                    // connect returns at once; opening, sending and errors are reported later
                    // through the callbacks above.
                    mWebSocketClient.connect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Must run before the loop below, which needs the checkBox array it fills.
        GenerateChk();

        for(int i =0;i<PollGround.multipleOptions.length();i++){
            final int finalI = i;
            checkBox[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The row background tracks the check state: grey_select while checked,
                        // dark_grey otherwise.
                        checkBox[finalI].setBackgroundColor(getResources().getColor(R.color.grey_select));
                    } else {
                        checkBox[finalI].setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    }
                }
            });
        }
        return view;
    }

    /**
     * Inflates one row per option from multiple_choice_inflator, labels its checkbox from
     * checkChoice and appends the row to optionContainer in option order.
     */
    public void GenerateChk() {
        checkBox = new CheckBox[PollGround.multipleOptions.length()];
        mInflaterArray =new LayoutInflater[PollGround.multipleOptions.length()];
        vArray = new View[PollGround.multipleOptions.length()];
        for (int i = 0; i <PollGround.multipleOptions.length(); i++) {
            mInflaterArray[i] = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            vArray[i] = mInflaterArray[i].inflate(R.layout.multiple_choice_inflator, null);
            checkBox[i] = (CheckBox) vArray[i].findViewById(R.id.chkOption);
            checkBox[i].setText(PollGround.checkChoice[i]);
            // setButtonTintList exists only from Lollipop on, so older devices keep the default
            // box colour.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                checkBox[i].setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
            }
            optionContainer.addView(vArray[i]);
        }
    }
}
