/*
 * Shows a camera barcode scanner in a fragment, sends each scanned code to a REST endpoint, then
 * opens the poll screen or reports a failure. onCreateView adds a scanner view only when camera
 * permission is already granted and otherwise requests it. onResume then swaps in a fresh, started
 * view, and onPause and onDestroy stop the camera. handleResult stores the scan in
 * CodeVerification.otp and runs AsyncEvent, which fetches validateCode off the main thread and
 * then, in onPostExecute, fills PollGround's static event fields or shows a dialog whose OK button
 * resumes the preview. mScannerView is static, so every instance and both dialogs use whichever
 * view it last held.
 */
package com.rentatro.pollhosterapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScanner extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Static and shared: each onResume replaces it, and the dialog buttons and stop calls act on
     * the current value.
     */
    public static ZXingScannerView mScannerView;
    /**
     * Request code passed to requestPermissions, which lets the activity's permission callback
     * tell this request apart from others.
     */
    public static int CAMERA_REQUEST = 1;
    RelativeLayout scanning;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.scanninig, container, false);

        scanning = (RelativeLayout) rootView.findViewById(R.id.scanning);

        // Only a granted permission builds the scanner here; in the other branch scanning stays
        // empty until onResume adds a view.
        int result = ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA);
        if(result == PackageManager.PERMISSION_GRANTED){
            mScannerView = new ZXingScannerView(getActivity());
            mScannerView.setResultHandler(QRScanner.this);
            scanning.addView(mScannerView);
            // isActivated is the View activated flag, which is false on a view just created, so
            // this resume runs every time the branch is taken.
            if(!mScannerView.isActivated()){
                mScannerView.resumeCameraPreview(this);
            }
        }else{
            // When a rationale is due, the fragment removes itself and only logs; the permission
            // request below still runs in both cases.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.CAMERA)){
                getActivity().getFragmentManager().beginTransaction().remove(QRScanner.this).commit();
                Log.d("Camera ","Camera is Needed QR Code Scanning");
            }
            ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
       return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreateView, so a fresh scanner
        // view replaces the last one in scanning and is started each time.
        scanning.removeView(mScannerView);
        mScannerView = new ZXingScannerView(getActivity());
        mScannerView.setResultHandler(QRScanner.this);
        scanning.addView(mScannerView);
        mScannerView.startCamera();
    }

    @Override
    public void handleResult(com.google.zxing.Result result) {
        // The string form of the scan result becomes the code that doInBackground appends to the
        // validation URL.
        CodeVerification.otp = result.toString();
        KeyCode.boolQRScanner = true;
        QRScanner.AsyncEvent aSyncEvent = new QRScanner.AsyncEvent();
        // Runs on a background thread; scanning resumes only from the OK buttons of the dialogs
        // that onPostExecute shows.
        aSyncEvent.execute();
    }
    // AsyncTask Inner Class
    public class AsyncEvent extends AsyncTask<Void,Void,Void> {
        /**
         * response stays null unless the whole body was read, and onPostExecute takes null to mean
         * the connection failed.
         */
        URL url = null;
        String response;

        protected Void doInBackground(Void... params){
            url = null;
            try {
                url = new URL("http://" + MyApplication.rest + "/HosterApp/rest/admin/validateCode/"+CodeVerification.otp);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append('\n');
                        Log.d("LineSB",""+line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning early on a read error leaves response null, which brings up the
                    // connection-lost dialog.
                    return null;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after the loop read to end of stream; a one-line body "{...}" is
                // stored as "{...}\n", which JSONObject still parses.
                response = sb.toString();
                Log.d("Response",""+response);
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
        /**
         * Runs on the main thread once doInBackground returns, so dialogs and the activity start
         * are safe to call here.
         */
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // Nothing is shown once the user has left this fragment.
            if (getActivity() == null) {
                return;
            }
            if(response != null){
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // The match ignores case, so "VALID" also passes. A missing key throws
                    // JSONException, which is only logged, so no dialog appears and the preview is
                    // not resumed.
                    if(jsonObj.getString("success").equalsIgnoreCase("valid")){
                        PollGround.description = jsonObj.getString("description");
                        PollGround.eventName = jsonObj.getString("title");
                        // The three PollGround statics are set before the Intent is started.
                        PollGround.eventId = jsonObj.getInt("event_id");
                        Intent i = new Intent(getActivity(),PollGround.class);
                        getActivity().startActivity(i);
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Key Error");
                        builder.setMessage("Please Enter The Valid Key");
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Hands this fragment back to the current scanner view so
                                        // that the next code reaches handleResult.
                                        mScannerView.resumeCameraPreview(QRScanner.this);
                                    }
                                }).create().show();
                    }
                } catch (JSONException e) {
                    Log.e("Tag", "Json parsing error: " + e.getMessage());
                }
            }else{
                // A null response means the request or the read failed.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.connection_lost);
                dialog.setTitle("Hoster");

                TextView txtOk = (TextView) dialog.findViewById(R.id.txtOk);
                // Neither back nor an outside touch closes it, so txtOk is the only way out, and
                // it also resumes scanning.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // The window attributes are changed after show() so the dialog spans the full
                // screen width.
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
                        mScannerView.resumeCameraPreview(QRScanner.this);
                    }
                });
            }
        }
    }
    public void onDestroy(){
        super.onDestroy();
        mScannerView.stopCamera();
    }
}
