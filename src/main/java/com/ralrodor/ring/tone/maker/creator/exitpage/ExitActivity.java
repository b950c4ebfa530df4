/*
 * The result starts as RESULT_CANCELED, so the back key and the no button report a cancel and only
 * the yes button reports RESULT_OK. However the page ends, onDestroy tells the application's
 * AdManager that the exit page is no longer open.
 */
package com.ralrodor.ring.tone.maker.creator.exitpage;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.RingtoneMakerApplication;

/** The exit page: confirming returns RESULT_OK to the launcher, which then closes; anything else keeps it. */
public class ExitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        setResult(RESULT_CANCELED);
        findViewById(R.id.yes).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.no).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        RingtoneMakerApplication.getInstance().getAdsManager().setExitPageOpen(false);
        super.onDestroy();
    }
}
