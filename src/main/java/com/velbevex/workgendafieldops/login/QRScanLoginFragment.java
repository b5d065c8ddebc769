/*
 * Lets the user log in by scanning a QR code with the camera. The button toggles scanning:
 * startCamera fades the camera preview in and, once the fade ends and camera permission is held,
 * starts the CameraSource; stopCamera fades the preview out and stops the source. A barcode
 * detector built in onActivityCreated passes frames to a processor that takes the first QR code
 * found. A value starting with "workgenda:" stops scanning, and the rest of the value goes as a
 * token to LoginFragment.tryLogin in a new LoginTask. The scanningRequested and surfaceCreated
 * flags are shared by the button, the surface callbacks, the permission result and the camera
 * methods.
 */
package com.velbevex.workgendafieldops.login;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.velbevex.workgendafieldops.R;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRScanLoginFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(QRScanLoginFragment.class);

    /**
     * Request code that ties the camera permission request in startCamera to its answer in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 101;

    private TextView errorView;
    private Button loginView;
    private SurfaceView cameraView;

    private CameraSource cameraSource;
    /**
     * True from startCamera until stopCamera; the button reads it to pick between the two, and
     * surface creation and the permission result start the camera only while it holds.
     */
    private boolean scanningRequested;
    private boolean surfaceCreated;

    public QRScanLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_qrscan_login, container, false);

        loginView = v.findViewById(R.id.login);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanningRequested) {
                    stopCamera();
                } else {
                    startCamera();
                }
            }
        });

        errorView = v.findViewById(R.id.error);

        cameraView = v.findViewById(R.id.camera_view);
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                surfaceCreated = true;

                // Resumes a scan requested before the surface existed; startCamera returns at once
                // if the preview is already visible.
                if (scanningRequested) {
                    QRScanLoginFragment.this.startCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                surfaceCreated = false;
                // Losing the surface ends scanning, so scanningRequested drops to false and the
                // button gets its start label back.
                QRScanLoginFragment.this.stopCamera();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // Restricted to QR codes, so other barcode formats never reach the processor.
            BarcodeDetector detector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();

            detector.setProcessor(
                    new Detector.Processor<Barcode>() {
                        @Override
                        public void release() {
                            LOG.debug("Released the barcode detector");
                        }

                        @Override
                        public void receiveDetections(Detector.Detections<Barcode> detections) {
                            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                            // Only the first detected code of a frame is used; a frame with no
                            // codes does nothing, so an error shown for an earlier code stays on
                            // screen.
                            if (barcodes.size() != 0) {
                                Barcode qrCode = barcodes.valueAt(0);

                                LOG.debug("Detected barcode {}", qrCode.rawValue);

                                if (qrCode.rawValue.startsWith("workgenda:")) {
                                    // The camera is stopped first, so later frames do not submit
                                    // the same code again. Both run on the UI thread in turn, so
                                    // frames seen before the stop find the login already pending.
                                    stopCamera();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Strips the prefix: a value of "workgenda:abc" gives
                                            // the token "abc".
                                            attemptLogin(qrCode.rawValue.substring("workgenda:".length()));
                                        }
                                    });
                                } else {
                                    // A QR code without the prefix leaves scanning running and
                                    // only shows the error, so a matching code can still be
                                    // presented.
                                    showError(R.string.qrcode_login_error_invalid_qrcode);
                                }
                            }
                        }
                    });


            // The detector can be built and still not be usable; the message shown then depends on
            // whether there is an active network connection.
            if (!detector.isOperational()) {
                LOG.error("Could not set up the barcode detector!");

                ConnectivityManager cm =
                        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                showError(isConnected ?
                        R.string.qrcode_login_error_barcode_detector :
                        R.string.qrcode_login_error_no_network);
            }

            // Built even when the detector is not operational, with 640x480 as the preview size
            // asked of the camera; if anything above throws, cameraSource stays null.
            cameraSource = new CameraSource.Builder(getActivity(), detector)
                    .setRequestedPreviewSize(640, 480)
                    .build();

        } catch(Exception e) {
            LOG.error("Exception occurred while setting up the barcode detector", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the camera only for this request code, only while scanning is still wanted, and
        // only when the first result is a grant; a denial, or a stop pressed meanwhile, leaves it
        // off.
        if (requestCode == CAMERA_PERMISSION_REQUEST && scanningRequested && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraView.getHolder());
            } catch(IOException e) {
                LOG.error("Error starting the camera", e);
            }
        }
    }

    private void showError(int errorID) {
        showError(getActivity().getString(errorID));
    }

    /**
     * Posts the text to the UI thread, so it can be called from the detection processor as well as
     * from the UI.
     */
    private void showError(String error) {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        errorView.setText(error);
                    }
                }
        );
    }

    private void startCamera() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A visible preview means scanning is already under way or starting, so a
                        // repeated call does nothing.
                        if (cameraView.getVisibility() == View.VISIBLE) {
                            return;
                        }

                        scanningRequested = true;

                        // When the surface already exists, only the flag is set here; the fade-in
                        // and camera start run only in this branch.
                        if (!surfaceCreated) {
                           // Hide keyboard
                           View v = getActivity().getCurrentFocus();
                           if (v != null) {
                               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                               imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                           }

                           int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
                           loginView.setText(R.string.qrcode_login_stop_scan);

                           cameraView.setAlpha(0);
                           cameraView.setVisibility(View.VISIBLE);
                           cameraView.animate()
                               .setDuration(longAnimTime)
                               .alpha(1)
                               .setListener(new AnimatorListenerAdapter() {
                                   @Override
                                   public void onAnimationEnd(Animator animation) {
                                       try {
                                           // Without the permission, a request is made and this
                                           // attempt ends. onRequestPermissionsResult starts the
                                           // camera once it is granted.
                                           if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                               requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                                               return;
                                           }

                                           // Starts on the preview's holder only after the fade-in
                                           // ends and permission is known to be held.
                                           cameraSource.start(cameraView.getHolder());
                                       } catch(IOException e) {
                                           LOG.error("Error starting the camera", e);
                                       }
                                   }
                               });
                       }
                    }
                }
        );
    }

    private void stopCamera() {
        getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so a surface creation or permission answer that arrives later
                    // does not restart the camera.
                    scanningRequested = false;

                        loginView.setText(R.string.qrcode_login_start_scan);

                        // A preview that is not visible skips the fade and the stop; only the flag
                        // and the button label are reset.
                        if (cameraView.getVisibility() == View.VISIBLE) {
                            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

                            cameraView.animate()
                                    .setDuration(longAnimTime)
                                    .alpha(0)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // INVISIBLE rather than GONE keeps the preview's space
                                            // in the layout.
                                            cameraView.setVisibility(View.INVISIBLE);
                                        }
                                    });

                            // The camera stops at once, while the fade-out is still running.
                            cameraSource.stop();
                        }
                }
            }
        );
    }

    private void attemptLogin(String qrToken) {
        // Goes through the LoginFragment found by its tag; without it, the scanned token is
        // dropped and nothing is shown.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(LoginFragment.FRAGMENT_TAG);

        if (!(f instanceof LoginFragment)) {
            return;
        }

        ((LoginFragment)f).tryLogin(new LoginTask(qrToken));
    }
}
