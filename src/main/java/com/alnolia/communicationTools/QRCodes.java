/*
 * Scans QR codes with the camera and, for an accepted event link, opens the Notifications screen
 * with the event id in the "external_confid" extra. onCreate asks for permissions, shows a
 * ZXingScannerView and starts its camera after a one-second delay. onPause and onResume stop and
 * restart the camera, sharing the handler and the cameraStopped flag. Each decoded code reaches
 * handleResult, which either takes the id from the text itself or has ServerCom.getEventIdFromQr
 * read it from a server redirect. A rejected code or a failed lookup shows a toast and recreates
 * the activity, which gives a new scanner.
 */
package com.alnolia.communicationTools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodes extends Activity implements  ZXingScannerView.ResultHandler{

    private ZXingScannerView mScannerView;
    /**
     * Request code for the combined request in handlePermissions; the camera-only request in
     * onCreate uses 1.
     */
    private static final int CAMERA_WRITE_PERMISSION_RESULT = 2;
    /**
     * Runs the delayed camera start; onPause empties its queue so a pending start cannot fire
     * after the camera is released.
     */
    private final Handler handler = new Handler();
    /**
     * True only between onPause and the next onResume, so the first onResume does not start the
     * camera itself and leaves that to the delayed post.
     */
    private boolean cameraStopped;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                //Requesting permission
                String[] permission = {Manifest.permission.CAMERA};
                requestPermissions(permission, 1);
            }

        }
        // Runs right after the camera-only request, so on first launch two requests can be issued,
        // the camera possibly appearing in both.
        this.handlePermissions();
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);
        mScannerView.setResultHandler(this);
        // Start the camera after a short delay
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                mScannerView.startCamera();
            }
        },1000);
    }

    public void onResume() {
        super.onResume();
        // Takes back the camera that onPause released
        if (cameraStopped) {
            cameraStopped = false;
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while this screen is not in front, and cancels its delayed start.
        handler.removeCallbacksAndMessages(null);
        mScannerView.stopCamera();           // Stop camera on pause
        cameraStopped = true;

    }
    /**
     * Collects each of the four permissions not yet granted and asks for them in one request;
     * nothing is asked below Android M or when all are granted.
     */
    private void handlePermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Checking permissions
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int WriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int RecordAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int ModifyAudioSettingsPermission = checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            List<String> permissions = new ArrayList<String>();
            if(cameraPermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
            if(WriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(RecordAudioPermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.RECORD_AUDIO);
            if(ModifyAudioSettingsPermission != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            if (!permissions.isEmpty())
            {
                requestPermissions(permissions.toArray(new String[permissions.size()]),CAMERA_WRITE_PERMISSION_RESULT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes are handled alike: if the first permission in the reply was granted,
        // the activity is rebuilt so the scanner starts with the new rights; an empty reply does
        // nothing.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            this.recreate();
        }
    }

    @Override
    public void handleResult(Result result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        System.out.println( "scanned qr: "+result.getText());
        // The text up to and including the marker must equal one of these five strings exactly.
        String [] validPrefix = new String[] {"https://events.example/app/","http://www.events.example/app/","https://www.events.example/app/", "http://www.voices.example/app/", "https://www.voices.example/app/"};
        String prefix = "";
        // The marker ".example/app/" is 13 characters, hence the +13: if it starts at index 14,
        // the prefix is characters 0 to 26. With no marker indexOf gives -1, so the prefix is the
        // first 12 characters, shorter than any accepted one. Text of 30 characters or fewer keeps
        // the empty prefix and is rejected.
        if(result.getText().length() > 30){
             prefix = result.getText().substring(0, result.getText().indexOf(".example/app/") + 13);
        }
        if(Arrays.asList(validPrefix).contains(prefix)) {
            // Everything after the marker: a 27-character prefix followed by "abcd" gives "abcd".
            String confid = result.getText().substring(result.getText().indexOf(".example/app/")+13);
            System.out.println(confid) ;
            System.out.println(prefix) ;

            // These links carry no id. The server's redirect supplies it, and the screen changes
            // only if that lookup succeeds. onError shows the error and a fresh scanner.
            if(result.getText().toLowerCase(Locale.ROOT).contains("gotoevent.php")){
                // Resolve the event id from the redirect target
                ServerCom.getEventIdFromQr(result.getText(),new ServerCallback(){
                    @Override
                    public void onSuccess(String finalConfid) {
                        Intent intent = new Intent(getBaseContext(), Notifications.class);
                        intent.putExtra("external_confid", finalConfid);

                        // If a Notifications instance is already in the task, CLEAR_TOP closes the
                        // activities above it, this scanner included.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        QRCodes.this.startActivity(intent);
                    }

                    @Override
                    public void onError(String err) {
                        Toast.makeText(getBaseContext(), err, Toast.LENGTH_LONG).show();
                        recreate();
                    }
                });
            }else {
                Intent intent = new Intent(getBaseContext(), Notifications.class);
                intent.putExtra("external_confid", confid);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        else{
            Toast.makeText(getBaseContext(), "Invalid QR Code! Please try again.", Toast.LENGTH_LONG).show();
            recreate();
        }
    }


}
