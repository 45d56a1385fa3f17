/*
 * Shows the camera scanner under a title and a cancel label taken from the starting intent, and
 * reports one outcome to the kiosk's QR manager: the decoded text, or a cancel. Each resume
 * re-arms a scan and reopens the camera, and each pause releases it. The activity finishes after
 * either outcome.
 */
package com.valsatro.VenueKiosk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Full-screen QR reader opened by the page's QRReaderAgent; the result goes back to the kiosk's
 * JSQRReaderManager.
 */
public class QRReaderActivity extends Activity implements QRReaderView.OnQRDecodedListener {
    private QRReaderView mReaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrreader);

        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("title"));
        Button btnCancel = findViewById(R.id.btnCancelScan);
        String cancelLabel = getIntent().getStringExtra("cancelLabel");
        // Without a cancelLabel extra, the button keeps the layout's text.
        if (cancelLabel != null)
            btnCancel.setText(cancelLabel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getQRReaderManager().onQRCancelled("cancelled");
                finish();
            }
        });

        mReaderView = findViewById(R.id.qrReaderView);
        mReaderView.addOnQRDecodedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Arms one scan each time the activity comes back, since a successful decode clears the
        // request.
        mReaderView.requestScan();
        mReaderView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReaderView.pause();
    }

    @Override
    public void onQRDecoded(String text) {
        getQRReaderManager().onQRDetected(text);
        finish();
    }

    private JSQRReaderManager getQRReaderManager() {
        // Reaches the manager through the application's current activity, so this works only while
        // that is the kiosk activity that registered itself there in its onCreate.
        return ((VenueApplication) getApplication()).getCurrentActivity().getQRReaderManager();
    }
}
