/*
 * Lets the user pick a number within PollGround's minimum and maximum and, on submit, stores it in
 * the static chosenNumber and shows the waiting screen; no network call is made here.
 */
package com.rentatro.pollhosterapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

public class NumericType extends Fragment {

    NumberPicker np;
    LinearLayout submit;
    /**
     * Ensures the toast and disabling of submit happen on the first click only.
     */
    boolean once = true;

    /**
     * Static, so other classes can read the last submitted value without this fragment instance.
     */
    static int chosenNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.numeric_type, container, false);

        np = (NumberPicker)view.findViewById(R.id.numberPiacker);
        submit = (LinearLayout)view.findViewById(R.id.submit);

        // The picker range is inclusive at both ends, taken from PollGround.
        np.setMaxValue(PollGround.maxNumber);
        np.setMinValue(PollGround.minNumber);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The screen switches on every click, before the once check; after the first click
                // the button is disabled.
                PollGround.waitingScreen.setVisibility(View.VISIBLE);
                PollGround.pollParent.setVisibility(View.INVISIBLE);

                chosenNumber = np.getValue();

                if(once) {
                    once = false;
                    Toast toast = Toast.makeText(getActivity(), "Submitted Numeric Type", Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.color.transparentBG);
                    toast.show();
                    submit.setEnabled(false);
                }
            }
        });

        return view;
    }
}
