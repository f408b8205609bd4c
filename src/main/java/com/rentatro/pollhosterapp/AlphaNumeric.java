/*
 * Shows the current announcement text and its number, taken from static fields on PollGround.
 * Tapping submit spins the smiley. Only when that spin ends does it swap PollGround's shared
 * panels, showing the waiting screen and hiding the poll and result views.
 */
package com.rentatro.pollhosterapp;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlphaNumeric extends Fragment {

    /**
     * Views are looked up once in onCreateView and reused by the click listener and the animation
     * callback.
     */
    LinearLayout submit;
    TextView questionView,smiley,txtAnnouncement;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.alpha_numeric, container, false);
        submit = (LinearLayout) view.findViewById(R.id.submit);
        smiley = (TextView) view.findViewById(R.id.smiley);

        questionView = (TextView) view.findViewById(R.id.questionView);
        questionView.setText(PollGround.announcement);
        txtAnnouncement = (TextView) view.findViewById(R.id.txtAnnouncement);
        // Every "Q" is stripped from the sequence to get the number. For example, a sequence of
        // "Q3" shows "Announcement #3".
        txtAnnouncement.setText("Announcement #" + PollGround.sequence.replace("Q",""));

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh rotate animation is loaded on each tap, so each tap gets its own
                // listener and its own end callback.
                final Animation anim= AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.rotate_smiley);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Log.d("WaitingSingle",""+ PollGround.waitingScreen);
                        // PollGround's static waitingScreen, pollParent and resultFragment must
                        // already be set. The swap happens after the spin, not at the tap itself.
                        PollGround.waitingScreen.setVisibility(View.VISIBLE);
                        PollGround.pollParent.setVisibility(View.INVISIBLE);
                        PollGround.resultFragment.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                smiley.startAnimation(anim);
            }
        });

        return view;
    }
}
