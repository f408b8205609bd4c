/*
 * Builds a poll results screen from PollGround's static data, one row with a coloured progress
 * bar, vote count, percentage and option text for each entry. onCreateView inflates the layout,
 * shows PollGround.pollParent while hiding the waiting screen, then calls generateResult. A tap on
 * resultSeen plays an animation on wow and, when it ends, switches PollGround's shared views back
 * to the waiting screen. generateResult reads PollGround.votes, percent and option at the same
 * index as jsonArray, so each must hold at least jsonArray.length() entries.
 */
package com.rentatro.pollhosterapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Result extends Fragment {
    AutoFitTextView txtQues;
    TextView txtParticipants,wow;
    /**
     * colorIndex wraps once it reaches 6, so rows use drawables 0 to 5 in turn (0,1,2,3,4,5,0,…) and
     * the seventh entry is not reached.
     */
    int[] colorBars = {R.drawable.progressbar_b_g, R.drawable.progressbar_b_g1, R.drawable.progressbar_b_g2, R.drawable.progressbar_b_g3, R.drawable.progressbar_b_g4, R.drawable.progressbar_b_g5, R.drawable.progressbar_b_g6};
    View[] vArray,line;
    LinearLayout resultContainer,ParentLayout,resultSeen;
    TextView[] total_votes,percenttxt,optiontxt;
    ProgressBar[] resultBar;
    LayoutInflater[] mInflaterArray;
    /**
     * A field, not reset by generateResult, so a second call on the same instance continues the
     * colour cycle rather than restarting it.
     */
    int colorIndex = 0;

    PollGround p = new PollGround();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater,container,savedInstanceState);
        View rootView = inflater.inflate(R.layout.result,container,false);
        resultContainer = (LinearLayout) rootView.findViewById(R.id.resultContainer);
        ParentLayout = (LinearLayout) rootView.findViewById(R.id.ParentLayout);
        txtQues = (AutoFitTextView) rootView.findViewById(R.id.questionView);
        txtParticipants = (TextView) rootView.findViewById(R.id.txtParticipants);
        wow = (TextView) rootView.findViewById(R.id.wow);
        Log.d("Entered Result Fragmant", "fragmant");
        resultSeen = (LinearLayout) rootView.findViewById(R.id.resultSeen);
        resultSeen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_wow);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hands the screen back: the waiting screen shows while the poll and
                        // result views are hidden.
                        PollGround.waitingScreen.setVisibility(View.VISIBLE);
                        PollGround.pollParent.setVisibility(View.INVISIBLE);
                        PollGround.resultFragment.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                wow.startAnimation(anim);
            }
        });
        // GONE rather than INVISIBLE, so the waiting screen takes no space while results are
        // shown.
        PollGround.waitingScreen.setVisibility(View.GONE);
        PollGround.pollParent.setVisibility(View.VISIBLE);
        generateResult();
        return rootView;
    }
    public void generateResult(){
        Log.d("Entered generaTE RES", "**");
        txtQues.setText(PollGround.questionBox);
        resultBar = new ProgressBar[PollGround.jsonArray.length()];
        mInflaterArray = new LayoutInflater[PollGround.jsonArray.length()];
        vArray = new View[PollGround.jsonArray.length()];
        percenttxt = new TextView[PollGround.jsonArray.length()];
        optiontxt = new TextView[PollGround.jsonArray.length()];
        total_votes = new TextView[PollGround.jsonArray.length()];
        LinearLayout.LayoutParams lineParams;
        // A single 2dp-wide, full-height params object is shared by the line of every row after
        // the first; row 0 keeps the params from its layout.
        lineParams = new LinearLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
        line = new View[PollGround.jsonArray.length()];
        for(int i=0; i<PollGround.jsonArray.length(); i++){
            mInflaterArray[i] = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root so that the row can be added to resultContainer below
            // without first being detached.
            vArray[i] = mInflaterArray[i].inflate(R.layout.result_inflator, null);

            total_votes[i] = (TextView) vArray[i].findViewById(R.id.total_votes);
            resultBar[i] = (ProgressBar) vArray[i].findViewById(R.id.resultBar);
            line[i] = vArray[i].findViewById(R.id.line);
            if(i == 0) {
                Log.d("fell in Zero",""+i);
            }else{
                lineParams.setMargins(0,0,0,0);
                line[i].setLayoutParams(lineParams);
            }
            // Wraps after six rows; eight rows get drawables 0,1,2,3,4,5,0,1.
            if(colorIndex>=6){
                colorIndex = 0;
            }
            resultBar[i].setProgressDrawable(getResources().getDrawable(colorBars[colorIndex]));
            Log.d("colorIndex++",""+colorIndex);
            colorIndex=colorIndex+1;

            total_votes[i].setText(""+PollGround.votes[i]);

            percenttxt[i] = (TextView) vArray[i].findViewById(R.id.percenttxt);
            optiontxt[i] = (TextView) vArray[i].findViewById(R.id.optiontxt);

            // The cast drops the fraction, so 66.7 gives bar progress 66 and the label "66%".
            resultBar[i].setProgress((int) PollGround.percent[i]);
            percenttxt[i].setText((int) PollGround.percent[i]+ "%");

            optiontxt[i].setText(PollGround.option[i]);

            // Rows are appended and resultContainer is never cleared, so calling this again adds a
            // second set.
            resultContainer.addView(vArray[i]);
        }
    }
    /**
     * Converts dp to whole pixels by truncation; at density 2.0 dp(2) gives 4, and at 1.5 dp(3)
     * gives 4 (4.5 cut down).
     */
    public int dp(int dp) {
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
