/*
 * Activity that scans barcodes with the back camera and checks them against the expected labels
 * passed in the starting intent, returning the matched ones. onCreate builds a barcode detector,
 * attaches a processor and wraps both in a camera source; the camera starts when the preview
 * surface is created and stops when it is destroyed. The processor callback and the UI both touch
 * scannedLabels, so it is a synchronized set and is iterated only while its lock is held. Results
 * go back under SCAN_RESULT: a label list on success, or the error message with RESULT_CANCELED
 * when the camera cannot start.
 */
package com.telmeno.naologger.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.telmeno.helpers.Log;
import com.telmeno.naologger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QCCaptureView extends Activity implements SurfaceHolder.Callback {
    private final String logTag = "CAMERA_SOURCE";
    private SurfaceView surfaceView;
    private TextView textView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private SurfaceHolder surfaceHolder;
    private TextView scanResultView;
    /**
     * Expected labels seen so far; its size reaching the expected list's size ends scanning.
     */
    private Set<String> scannedLabels = Collections.synchronizedSet(new HashSet<>());
    /**
     * Expected labels from the intent extra BOX_LABEL_LIST; a scanned value counts only if it is
     * in this list.
     */
    private ArrayList boxLabels;
    private String itemType;
    /**
     * Unexpected labels seen so far; HashSet.add returns true only for a new entry, so each
     * unknown label is reported once.
     */
    private Set<String> unknownLabels = new HashSet<>();

    private void finishWithResults() {
        Intent returnIntent = new Intent();
        // Copying under the set's lock keeps the detector callback from changing it during the
        // copy.
        synchronized (scannedLabels) {
            returnIntent.putStringArrayListExtra("SCAN_RESULT", new ArrayList<>(scannedLabels));
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void showContinueDialog() {
        // Shown after the first expected label matches; CONTINUE only closes the dialog, and
        // FINISH returns the results collected so far.
        new AlertDialog.Builder(this)
                .setTitle(itemType + " scan")
                .setMessage(itemType + " scanned successfully. Do you want to continue scanning. Otherwise click on FINISH.")
                .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("FINISH", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResults();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_qc_capture_view);

        // Get the intent that started this activity and extract the string
        Intent intent = getIntent();
        boxLabels = intent.getStringArrayListExtra("BOX_LABEL_LIST");
        itemType = intent.getStringExtra("ITEM_TYPE");

        surfaceView = findViewById(R.id.surface_view);
        textView = findViewById(R.id.txtView);
        scanResultView = findViewById(R.id.scanResult);

        View finishButton = findViewById(R.id.FinishScanningButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResults();
            }
        });

        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // When the detector is not operational, the method returns before the camera source is
        // built or the surface callback is added, so no preview starts.
        if (!barcodeDetector.isOperational()) {
            Log.alwaysError(logTag, "Could not set up the mDetector!");
            return;
        }
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                boolean newUnknownLabel = false;
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    // Only the first barcode in each detection batch is considered.
                    String barcode = barcodes.valueAt(0).rawValue;

                    // Values with colons are stripped of them and cut to their last 12 hex digits
                    // if such a tail exists, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and
                    // matches a label stored without separators.
                    if (barcode.contains(":")) {
                        barcode = barcode.replaceAll(":", "");

                        Pattern mac12HexPattern = Pattern.compile("[0-9a-fA-F]{12}$");

                        Matcher matcher = mac12HexPattern.matcher(barcode);
                        if (matcher.find()) {
                            barcode = matcher.group();
                        }
                    }
                    if (!scannedLabels.contains(barcode)) {

                        if (boxLabels.contains(barcode)) {
                            scannedLabels.add(barcode);
                            // Once every expected label has been seen, the activity finishes on
                            // the UI thread; the return skips the result-text update since the
                            // screen is closing.
                            if (scannedLabels.size() == boxLabels.size()) {
                                runOnUiThread(() -> {
                                    Toast.makeText(getApplicationContext(), itemType + " scan: Everything have been scanned!", Toast.LENGTH_LONG).show();
                                    finishWithResults();
                                });
                                return;
                            }
                            if (scannedLabels.size() == 1) {
                                runOnUiThread(() -> {
                                    showContinueDialog();
                                });
                            }
                        } else {
                            newUnknownLabel = unknownLabels.add(barcode);
                        }
                    }
                    // The view is updated on its own thread, and the set is joined under its lock
                    // because the detector thread may be adding to it.
                    scanResultView.post(() -> {
                        synchronized (scannedLabels) {
                            scanResultView.setText(String.join("\n", scannedLabels));
                        }
                    });
                    if (newUnknownLabel) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), itemType + " label not shipped on cloud!", Toast.LENGTH_LONG).show();
                        });
                    }
                }
            }
        });

        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1024, 768)
                .setAutoFocusEnabled(true)
                .build();

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With a camera source, only it is released; the detector alone is released only when
        // onCreate returned early.
        if (cameraSource != null) {
            cameraSource.release();
        } else if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Starts the preview on the holder stored in onCreate; any failure closes the activity
            // with RESULT_CANCELED and the exception message under SCAN_RESULT.
            cameraSource.start(surfaceHolder);
        } catch (Exception ie) {
            Log.alwaysError(logTag, ie.getMessage());

            Intent returnIntent = new Intent();
            returnIntent.putExtra("SCAN_RESULT", ie.getMessage());
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the camera whenever the preview surface goes away.
        cameraSource.stop();
    }
}
