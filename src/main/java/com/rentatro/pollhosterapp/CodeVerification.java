/*
 * Lets the user join an event either by scanning a QR code or by typing a PIN. Two tab labels swap
 * a QRScanner or a KeyCode fragment into the CodeHandler container. The static currtab records the
 * active tab (true means PIN, false means QR) and outlives this activity instance, so onCreate
 * restores whichever tab was last used. The static otp holds the code typed in KeyCode. Camera
 * permission results arrive here: a grant opens the QR tab and starts the camera, and a denial
 * falls back to the PIN tab.
 */
package com.rentatro.pollhosterapp;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CodeVerification extends Activity {

    /**
     * Static so the labels can be reached without a reference to this activity. They are
     * reassigned on every onCreate.
     */
    static TextView txtPollCat,txtPollQ;
    RelativeLayout CodeHandler;
    static TextView eventcode,qrcode;
    KeyCode keyCode;
    QRScanner qrscan;
    Animation leftToRight,rightToLeft;
    /**
     * true when the PIN tab (KeyCode) is showing, false when the QR tab (QRScanner) is showing.
     * Each tab switch updates it, and it decides the starting tab in onCreate.
     */
    static boolean currtab=false;
    FragmentTransaction transaction;
    FragmentManager fm;


    /**
     * The joining code shared with KeyCode. KeyCode's clearAll resets it to an empty string, its
     * text watcher fills it, and its GetEvent request reads it.
     */
    static String otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        leftToRight= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.tab_transition_l_to_r);
        rightToLeft=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.tab_transition_r_to_l);

        txtPollCat = (TextView) findViewById(R.id.pollCat);
        txtPollQ = (TextView) findViewById(R.id.PollQ);
        CodeHandler=(RelativeLayout) findViewById(R.id.CodeHandler);
        eventcode=(TextView)findViewById(R.id.eventcode);
        qrcode=(TextView)findViewById(R.id.qrcode);

        fm=getFragmentManager();

        // Restores the last active tab. The active label gets the tab drawable and white text, and
        // the other gets grey text and no background.
        if (currtab)
        {
            eventcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.qrcode_eventcode));
            eventcode.setTextColor(getResources().getColor(R.color.pure_white));
            // Grey text marks the inactive tab. The colour is given as an opaque ARGB literal.
            qrcode.setTextColor(0xff4D4D4D);
            qrcode.setBackgroundDrawable(null);
            keyCode=new KeyCode();
            transaction=fm.beginTransaction();
            transaction.replace(R.id.CodeHandler, keyCode);
            transaction.commit();
            txtPollCat.setText("Enter the PIN");
            txtPollQ.setText("to join the event");
        } else {

            qrcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.qrcode_eventcode));
            qrcode.setTextColor(getResources().getColor(R.color.pure_white));
            txtPollCat.setText("Scan a QR Code");
            txtPollQ.setText("to join the event");
            eventcode.setTextColor(0xff4D4D4D);
            eventcode.setBackgroundDrawable(null);
            qrscan = new QRScanner();
            transaction=fm.beginTransaction();
            transaction.replace(R.id.CodeHandler, qrscan);
            transaction.commit();
        }


        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Acts only when the PIN tab is active, so tapping the QR tab while it is already
               // showing does nothing. Each switch creates a new QRScanner.
               if (currtab) {
                    qrscan = new QRScanner();
                    qrcode.startAnimation(leftToRight);
                    qrcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.qrcode_eventcode));
                    qrcode.setTextColor(getResources().getColor(R.color.pure_white));
                    txtPollCat.setText("Scan a QR Code");
                    txtPollQ.setText("to join the event");
                    eventcode.setTextColor(0xff4D4D4D);
                    eventcode.setBackgroundDrawable(null);
                    Toast toast = Toast.makeText(getApplicationContext(), "Please Scan The QR code", Toast.LENGTH_LONG);
                    View view = toast.getView();
                    view.setBackgroundResource(R.color.transparentBG);
                    toast.show();
                    transaction=fm.beginTransaction();
                    transaction.replace(R.id.CodeHandler, qrscan);
                    transaction.commit();
                    currtab=false;
                }
            }
        });

        eventcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The mirror of the QR tab handler: it only switches when the QR tab is active
                    // and sets currtab to true after committing a new KeyCode.
                    if (!currtab) {
                        keyCode = new KeyCode();
                        transaction=fm.beginTransaction();
                        transaction.replace(R.id.CodeHandler, keyCode);
                        transaction.commit();
                        currtab = true;
                        eventcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.qrcode_eventcode));
                        txtPollCat.setText("Enter the PIN");
                        txtPollQ.setText("to join the event");
                        eventcode.startAnimation(rightToLeft);
                        eventcode.setTextColor(getResources().getColor(R.color.pure_white));
                        qrcode.setTextColor(0xff4D4D4D);
                        qrcode.setBackgroundDrawable(null);
                    }
            }

        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Only the QRScanner.CAMERA_REQUEST code is handled; any other request code is ignored.
        if (requestCode == QRScanner.CAMERA_REQUEST) {
                // An empty grantResults array, as happens when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qrscan = new QRScanner();
                    transaction = fm.beginTransaction();
                    transaction.replace(R.id.CodeHandler, qrscan);
                    transaction.commit();
                    currtab = false;
                    qrcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.qrcode_eventcode));
                    Toast toast = Toast.makeText(getApplicationContext(), "Please Scan The QR code", Toast.LENGTH_LONG);
                    View view = toast.getView();
                    view.setBackgroundResource(R.color.transparentBG);
                    toast.show();
                    eventcode.setBackgroundDrawable(null);
                    qrcode.setTextColor(getResources().getColor(R.color.pure_white));
                    txtPollCat.setText("Scan a QR Code");
                    txtPollQ.setText("to join the event");
                    eventcode.setTextColor(0xff4D4D4D);
                    // Starts the camera through QRScanner's static scanner view once the grant
                    // arrives.
                    QRScanner.mScannerView.startCamera(0);
                }
                else {

                    if (qrcode != null) {
                        // On denial the PIN tab is shown instead, so the user can still join
                        // without the camera.
                        keyCode = new KeyCode();
                        transaction = fm.beginTransaction();
                        transaction.replace(R.id.CodeHandler, keyCode);
                        transaction.commit();
                        currtab = true;
                        eventcode.setBackgroundDrawable(getResources().getDrawable(R.drawable.qrcode_eventcode));
                        txtPollCat.setText("Enter the PIN");
                        txtPollQ.setText("to join the event");
                        eventcode.setTextColor(getResources().getColor(R.color.pure_white));
                        qrcode.setTextColor(0xff4D4D4D);
                        qrcode.setBackgroundDrawable(null);
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), "Oops you just denied the permission", Toast.LENGTH_LONG);
                    View view = toast.getView();
                    view.setBackgroundResource(R.color.transparentBG);
                    toast.show();

                }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the PIN tab is marked active, so the next onCreate
        // starts on KeyCode.
        currtab=true;

    }
}
