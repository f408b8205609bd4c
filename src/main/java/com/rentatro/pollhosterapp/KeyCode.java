/*
 * Takes a four-character joining code typed into a single field. Once the fourth character
 * arrives, it stores the code in CodeVerification.otp and runs GetEvent, which sends a GET to
 * validateCodeExpiree on MyApplication.server. On success, the event's description, title, id and
 * mode are copied into PollGround statics and PollGround is started. On a rejected code, a dialog
 * clears the input. It also registers itself in onResume as the connectivity listener and shows a
 * connection-lost dialog when the network drops.
 */
package com.rentatro.pollhosterapp;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class KeyCode extends Fragment implements ConnectivityReceiver.ConnectivityReceiverListener{

   EditText otpOne;
    /**
     * Public and static, so it is shared across instances. It is set to false just before a typed
     * code is validated. When it is true, a successful response fills PollGround's fields without
     * starting PollGround.
     */
    public static boolean boolQRScanner = false ;

    FragmentTransaction transaction;
    FragmentManager fm;
    QRScanner qrscan;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.key_code, container, false);
        otpOne = (EditText) view.findViewById(R.id.otpOne);

        // Empties the shared otp and the field before the watcher is attached, so no request
        // starts at this point.
        clearAll();

        fm=getFragmentManager();
        otpOne.requestFocus();

        otpOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, but only fires when the length is exactly 4. A paste that
                // jumps past 4 sends nothing. Deleting a character and typing it again starts a
                // second request.
                if (otpOne.getText().length() == 4) {

                   CodeVerification.otp = otpOne.getText().toString();

                  boolQRScanner = false;

                    new GetEvent().execute();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    /**
     * Called from onCreateView, from onResume and from the rejection dialog. Setting the text to
     * empty passes through the watcher with length 0, so no request is sent.
     */
    public void clearAll() {
        CodeVerification.otp = "";
        otpOne.setText("");
        otpOne.requestFocus();
    }

    /**
     * A dialog is built on every call but shown only when isConnected is false. A reconnect event
     * shows nothing.
     */
    public void noConnection(boolean isConnected) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.connection_lost);
        dialog.setTitle("Hoster");
        TextView txtOk = (TextView) dialog.findViewById(R.id.txtOk);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (!isConnected) {
            dialog.show();
            // The window is widened to full width and its height wraps its content, after show()
            // has been called.
            WindowManager.LayoutParams lpStop = new WindowManager.LayoutParams();
            Window windowStop = dialog.getWindow();
            lpStop.copyFrom(windowStop.getAttributes());
            lpStop.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpStop.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowStop.setAttributes(lpStop);


            txtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the typed code so the user retypes it once the connection is back.
                    otpOne.setText("");
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        clearAll();
        // Registers this fragment with the application so that network changes reach
        // onNetworkConnectionChanged. This happens on every resume.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        noConnection(isConnected);
    }


    /**
     * Shared between the background and UI threads of GetEvent. A null response tells
     * onPostExecute that the request failed.
     */
    URL url = null;
    String response = "";

    private class GetEvent extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Reset on each run, so a failed request never reuses an earlier reply. response stays
            // null if any exception is thrown before it is assigned.
            url = null;
            response = null;
            try {
                // The code is URL-encoded as UTF-8; for example, "AB 1" is sent as "AB+1".
                url = new URL("http://" + MyApplication.server + "/validateCodeExpiree?joining_code="
                        + URLEncoder.encode(CodeVerification.otp, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line=null;
                try {
                    while ((line = reader.readLine()) != null) {
                        // The whole body is read, with a newline added after each line. JSONObject
                        // parsing tolerates the trailing newline.
                        sb.append(line).append('\n');
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning here leaves response null, which leads to the "Authentication
                    // Failed" toast.
                    return null;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                response = sb.toString();
                Log.d("Response", "" + response);
            } catch (MalformedURLException e) {
                    e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("", "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e("", "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e("", "Exception: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fragment may have been detached while the request ran. Without an activity, the
            // dialog, intent and toast below cannot be created, so the method stops.
            if (getActivity() == null) {
                return;
            }

            if (response!=null)
            {

                try {
                    // The reply is expected as {"success": boolean, "result": {...}}. "result" is
                    // read before success is checked, so a reply without it goes to the
                    // JSONException branch, which only logs.
                    JSONObject jsonObj = new JSONObject(response);
                    boolean success = jsonObj.getBoolean("success");

                    JSONObject res=jsonObj.getJSONObject("result");
                    if (success)
                    {

                        // Fields read from result: description, title, an integer event_id and
                        // mode_status. Any missing key also ends in the JSONException branch.
                        PollGround.description = res.getString("description");
                        PollGround.eventName = res.getString("title");
                        PollGround.eventId = res.getInt("event_id");
                        PollGround.eventMode=res.getString("mode_status");

                        if (!boolQRScanner) {
                            Intent i=new Intent(getActivity(),PollGround.class);
                            // PollGround's onlyOnce and onlyOnceRes flags are reset before each
                            // launch.
                            PollGround.onlyOnce=false;
                            PollGround.onlyOnceRes=false;
                            startActivity(i);
                        }
                    } else {

                        // Shown when success is false. It is not cancelable, so only OK closes it,
                        // and OK also clears the typed code.
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.verification_dialog);
                        dialog.setTitle("Hoster");
                        TextView txtOk = (TextView) dialog.findViewById(R.id.txtOk);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        WindowManager.LayoutParams lpStop = new WindowManager.LayoutParams();
                        Window windowStop = dialog.getWindow();
                        lpStop.copyFrom(windowStop.getAttributes());
                        lpStop.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lpStop.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        windowStop.setAttributes(lpStop);

                        txtOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearAll();
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("Tag", "Json parsing error: " + e.getMessage());
                }

            } else {

                // onPostExecute already runs on the UI thread, so the runnable executes straight
                // away.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getActivity(), "Authentication Failed, please retry", Toast.LENGTH_LONG);
                        View view = toast.getView();
                        view.setBackgroundResource(R.color.transparentBG);
                        toast.show();
                    }
                });

            }
        }
    }

}
