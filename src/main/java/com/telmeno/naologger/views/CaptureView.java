/*
 * Runs a barcode scan and returns its outcome to the calling activity. onCreate builds a
 * BarcodeDetector, attaches a processor, wraps both in a CameraSource and registers for surface
 * callbacks; surfaceCreated then starts the camera preview. The first detection frame containing
 * any barcode ends the activity with RESULT_OK and the raw value under SCAN_RESULT. A detector
 * that is not operational, or a camera that fails to start, ends it with RESULT_CANCELED and an
 * error text under the same key.
 */
package com.telmeno.naologger.views;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import res.Ids;
import res.Layouts;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.telmeno.helpers.Log;

public class CaptureView extends Activity implements SurfaceHolder.Callback
{
    private final String TAG = "CAMERA_SOURCE";

    private CameraSource cameraSource;
    private TextView statusText;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private BarcodeDetector detector;

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        setContentView( Layouts.activity_capture );

        surfaceView 	= (SurfaceView) 	findViewById( Ids.surfaceView 	);
        statusText 		= (TextView) 		findViewById( Ids.status		);

        detector = new BarcodeDetector.Builder( getApplicationContext() )
                .setBarcodeFormats(0)
                .build();

        // Returning here leaves cameraSource null, which onDestroy relies on to release the
        // detector instead.
        if ( !detector.isOperational() ){
            Log.alwaysError( TAG, "Could not set up the mDetector!" );
            Intent in = new Intent();
            in.putExtra( "SCAN_RESULT", "Could not set up the mDetector!" );
            setResult( RESULT_CANCELED, in );
            finish();
            return;
        }

        detector.setProcessor( new Detector.Processor() {
            @Override
            public void receiveDetections( Detector.Detections detections ){
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if ( barcodes.size() != 0 ){
                    Intent in = new Intent();
                    // Only valueAt(0) is returned when one frame holds several barcodes.
                    in.putExtra( "SCAN_RESULT", barcodes.valueAt( 0 ).rawValue );
                    setResult( RESULT_OK, in );
                    finish();
                }
            }

            @Override
            public void release(){}
        } );

        cameraSource =
                new CameraSource.Builder(getApplicationContext(), detector)
                        .setFacing(0)
                        .setRequestedPreviewSize(1024, 768)
                        .setAutoFocusEnabled(true)
                        .build();

        surfaceHolder = surfaceView.getHolder();
        // The camera is started from surfaceCreated, because CameraSource.start needs a holder
        // whose surface already exists.
        surfaceHolder.addCallback( this );
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ){
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ){
        try{
            cameraSource.start( surfaceHolder );
        } catch ( Exception ex ){
            // getMessage may be null, in which case SCAN_RESULT carries null.
            Log.alwaysError( TAG, ex.getMessage() );

            Intent in = new Intent();
            in.putExtra( "SCAN_RESULT", ex.getMessage() );
            setResult( RESULT_CANCELED, in );

            finish();
        }
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ){
        // Stops the preview only; the camera source stays built and is released in onDestroy.
        cameraSource.stop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // cameraSource is null when onCreate returned early, so the else branch releases the
        // detector that no camera source was built around.
        if ( cameraSource != null ){
            cameraSource.release();
        } else if ( detector != null ){
            detector.release();
        }
    }
}
