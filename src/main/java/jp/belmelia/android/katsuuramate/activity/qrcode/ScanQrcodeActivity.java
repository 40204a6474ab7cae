/*
 * Scans a QR code with the back camera and returns its text to the caller. onCreate calls
 * initCamera, which hooks the preview surface's callbacks. onResume calls setupCamera, which
 * builds the detector and camera source when none exists. Once the surface is created,
 * requestCamera either starts the camera or asks for the camera permission, and
 * onRequestPermissionsResult then calls startCamera. The first detected code is returned as the
 * "text" extra with RESULT_OK, and the close button returns RESULT_CANCELED. Destroying the
 * surface releases the camera and nulls it, so the next onResume builds a new one.
 */
package jp.belmelia.android.katsuuramate.activity.qrcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;

public class ScanQrcodeActivity extends GroupersActivity {

    private static final String TAG = "BarcodeScan";

    private static final int REQUEST_CODE_PERMISSION = 1;

    private CameraSource cameraSource;          // カメラのソース
    private SurfaceView surfaceView;            // カメラのプレビュー表示用
    /**
     * Set by the surface callback; startCamera must not start the preview before the holder has a
     * surface.
     */
    private boolean surfaceCreated = false;
    /**
     * Guards against sending a result twice, since detections can keep arriving for later frames
     * before finish takes effect.
     */
    private boolean found = false;

    @Override
    public void onResume() {
        super.onResume();

        // A null source means first launch or a surface destroyed since the last resume; either
        // way, a fresh detector and source are needed.
        if (cameraSource == null) {
            setupCamera();
        }
    }

    private void initCamera() {
        surfaceView = (SurfaceView) findViewById(R.id.camera_surface_view);
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfaceCreated = true;
                requestCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Pairs with setupCamera: after release the field is cleared so that onResume
                // rebuilds the source.
                cameraSource.stop();
                cameraSource.release();
                cameraSource = null;
            }
        });

        // Reset each time the surface callback is set up, so a new screen instance starts out able
        // to report a code.
        found = false;
    }


    private void setupCamera() {

        // Guard against building a second detector and camera while one is still held.
        if (cameraSource != null) {
            return;
        }

        // detect QR-code
        BarcodeDetector detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        detector.setProcessor(new Detector.Processor<Barcode>() {   // QR-Codeを認識したときの処理

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // Later frames after the first hit are dropped here without touching the result.
                if (found) {
                    return;
                }

                SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                // An empty frame leaves found false and scanning goes on; with several codes in
                // view, only the one at index 0 is returned.
                if (qrCodes.size() != 0) {
                    found = true;
                    Intent intent = new Intent();
                    // displayValue is the decoded text of the code, and the caller reads it under
                    // the "text" key.
                    intent.putExtra("text", qrCodes.valueAt(0).displayValue);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void release() {
            }
        });

        // prepare for camera
        cameraSource = new CameraSource
                .Builder(getApplicationContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void startCamera() {
        try {
            // Needs setupCamera to have run already, since cameraSource is used without a null
            // check. Any exception from start is printed and swallowed, which leaves the preview
            // empty.
            if (surfaceCreated) {
                cameraSource.start(surfaceView.getHolder());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_view);

        // イベントリスナー登録
        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Initialize camera
        initCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void requestCamera() {
        // Without permission, a dialog explains the camera use before the system permission
        // request; once the user has denied it, the request comes at once.
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // When the permission is already granted, the preview starts at once without a dialog.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
            } else {
                // Builderクラスを使用
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("カメラ利用について");
                builder.setMessage("QRコード読み取りのために、次の画面で、カメラの利用を許可する必要があります。\n許可しない場合は、QRコードの読み取りができなくなります。");
                builder.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ScanQrcodeActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION);
                    }
                });
                // If the dialog is cancelled, no permission request is made and the camera stays
                // off.
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Calls startCamera whatever grantResults hold; startCamera catches the failure when
            // the permission was not granted.
            case REQUEST_CODE_PERMISSION:
                startCamera();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
