/*
 * Shows the progress of a content update or repair that LandedorApplication runs. The activity
 * registers itself with the application in onCreate and asks it to start a run in each onResume.
 * The application then calls back into onBegin, onProgress, onError, onUpdateDone, onRepairDone
 * and onGetServerInfoError, which set the progress bar and status text. A finished update opens
 * MainActivity in a fresh task, while a repair, an error or a failed server lookup shows the Done
 * button instead.
 */
package com.landedor.go.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterProgress;

public class UpdateActivity extends AppCompatActivity {

    private final static String TAG = "sttungo";

    /**
     * Set in onBegin and used by onUpdateDone to keep the screen up for at least one second.
     */
    private long updatestarttime = 0;
    /**
     * Total reported by the last BEGIN stage, used to scale the PROCESS or FILES events that
     * follow it.
     */
    private int updatedownloadcount = 0;
    /**
     * True for an update run and false for a repair; decides what the Done button does.
     */
    private boolean updatenow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        LandedorApplication application = LandedorApplication.getInstance();
        application.setCurrentUpdateActivity(this);

        ImageView imageViewBackgroud = findViewById(R.id.imageViewBackgroud);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageViewBackgroud.setImageResource(R.drawable.backgroup);
        } else {
            imageViewBackgroud.setImageResource(R.drawable.backgroup2);
        }

        Uri uri = getIntent().getData();
        if (uri!=null) {
            Log.i(TAG, "run by scheme : " + uri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent i = getIntent();
        // Without the __reqair__ extra the run is an update. The same request is made on every
        // resume, and a call while a run is active returns without effect in the application.
        updatenow = !i.getBooleanExtra("__reqair__", false);

        LandedorApplication.getInstance().startHttpUpdated(updatenow);
    }

    void onGetServerInfoError() {
        // Posted to the UI thread because the application calls this from its background lookup
        // thread.
        runOnUiThread(() -> {
            ProgressBar progressBar = findViewById(R.id.progressBarShow);
            TextView textView = findViewById(R.id.textViewInfo);
            progressBar.setProgress(0);
            textView.setText(R.string.ServerInfoFailed);
            Button button = findViewById(R.id.buttonDone);
            button.setVisibility(View.VISIBLE);
        });
    }

    void onBegin() {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textView = findViewById(R.id.textViewInfo);
        progressBar.setProgress(0);
        textView.setText(R.string.update_begin);

        updatestarttime = System.currentTimeMillis();
    }

    void onError(HttpUpdaterError e, String r) {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textView = findViewById(R.id.textViewInfo);
        progressBar.setProgress(0);
        String txt = String.format(getString(R.string.update_error), e, r);
        textView.setText(txt);
        Button button = findViewById(R.id.buttonDone);
        button.setVisibility(View.VISIBLE);
    }

    void onCleanup() {
    }

    /**
     * Each stage maps to a fixed band: download and repair move from 300 to 600, and applying
     * files moves from 600 to 900. For example, with 40 items announced at HP_DOWNLOAD_BEAGIN and
     * a count of 10, the bar shows 300 + 300*10/40 = 375; multiplying before the integer division
     * keeps the fraction. A zero total skips the division and jumps to the end of the band.
     */
    void onProgress(HttpUpdaterProgress p, int count, String detail) {
        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textView = findViewById(R.id.textViewInfo);

        switch (p) {
            case HP_DOWNLOAD_HASHMETA:
                progressBar.setProgress(100);
                textView.setText(R.string.update_down_hashmeta);
                break;
            case HP_UNZIP_LOCAL_DATA:
                progressBar.setProgress(10);
                textView.setText(R.string.update_unzip_local);
                break;
            case HP_COMPARE_META:
                progressBar.setProgress(200);
                textView.setText(R.string.update_compare_meta);
                break;
            case HP_UPDATE_BEGIN:
                updatedownloadcount = count;
                progressBar.setProgress(600);
                textView.setText(R.string.update_update_begin);
                break;
            case HP_UPDATE_FILES:
                if (updatedownloadcount > 0)
                    progressBar.setProgress(600 + 300 * count / updatedownloadcount);
                else
                    progressBar.setProgress(900);
                String updatetxt = String.format(getString(R.string.update_update_process), detail);
                textView.setText(updatetxt);
                break;
            case HP_DOWNLOAD_BEAGIN:
                updatedownloadcount = count;
                progressBar.setProgress(300);
                textView.setText(R.string.update_download_begin);
                break;
            case HP_DOWNLOAD_PROCESS:
                if (updatedownloadcount > 0)
                    progressBar.setProgress(300 + 300 * count / updatedownloadcount);
                else
                    progressBar.setProgress(600);
                String txt = String.format(getString(R.string.update_download_process), detail);
                textView.setText(txt);
                break;
            case HP_REPAIR_BEAGIN:
                updatedownloadcount = count;
                progressBar.setProgress(300);
                textView.setText(R.string.update_repair_begin);
                break;
            case HP_REPAIR_PROCESS:
                if (updatedownloadcount > 0)
                    progressBar.setProgress(300 + 300 * count / updatedownloadcount);
                else
                    progressBar.setProgress(600);
                String txt2 = String.format(getString(R.string.update_repaire_process), detail);
                textView.setText(txt2);
                break;
        }
    }

    void onUpdateDone() {
        Log.i(TAG, "onUpdateDone");

        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textView = findViewById(R.id.textViewInfo);
        progressBar.setProgress(1000);
        textView.setText(R.string.update_update_done);

        // Waits out the rest of one second from onBegin; for example, 400 ms elapsed gives a 600
        // ms delay. If onBegin never ran, the start time is 0, the result is negative and
        // MainActivity opens at once.
        long millis = 1000 - (System.currentTimeMillis() - updatestarttime);
        if (millis > 0) {
            progressBar.postDelayed(this::showMainActivity, millis);
        } else {
            showMainActivity();
        }
    }

    void onRepairDone() {
        Log.i(TAG, "onRepairDone");

        ProgressBar progressBar = findViewById(R.id.progressBarShow);
        TextView textView = findViewById(R.id.textViewInfo);
        progressBar.setProgress(1000);
        textView.setText(R.string.update_repair_done);

        Button button = findViewById(R.id.buttonDone);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * In update mode the button opens MainActivity; in repair mode it closes this screen.
     */
    public void onDoneClick(View view) {
        if (updatenow)
            showMainActivity();
        else
            finish();
    }

    void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and anything under it from the
        // task, so Back does not return to the update screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
