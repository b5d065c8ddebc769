/*
 * Lets a field user register or hand back equipment for one assignment by scanning QR codes, then
 * reports the change to a server. onCreate reads the assignment, an optional project and the
 * equipment list from JSON strings in the launching intent. It picks register mode when none of
 * that equipment already belongs to the assignment's user, and it wires a camera-backed QR
 * detector. Scans add items to the on-screen list (register) or remove them (unregister), and the
 * menu action hands the ids to AssignTask, which posts them in the background. The outcome goes
 * back to the caller through setResult, or is shown in a dialog.
 */
package com.velbevex.workgendafieldops.assignequipment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.SystemBroadcastReceiver;
import com.velbevex.workgendafieldops.model.Project;
import com.velbevex.workgendafieldops.rpc.HttpRpcRequest;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;
import com.velbevex.workgendafieldops.settings.Settings;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Holds the screen state shared by the UI callbacks, the detector thread and the background task.
 * Camera start and stop, list edits and error text all go through runOnUiThread, so the detector
 * thread never touches views directly.
 */
public class AssignEquipmentActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger(AssignEquipmentActivity.class);

    /**
     * Request code passed to requestPermissions in startCamera; onRequestPermissionsResult only
     * reacts to this value.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 101;

    /**
     * Parsed from the "assignment" intent extra; its username decides which equipment counts as
     * already held.
     */
    private Assignment assignment;
    private Project project;

    /**
     * Every equipment item from the intent, keyed by id. It is filled once in onCreate and
     * afterwards only read, both on the detector thread and when mapping server error ids back to
     * descriptions.
     */
    private HashMap<Long, Equipment> equipments = new HashMap<>();

    private ProgressBar progressView;

    private EditText pauseView;
    private EditText gradeEmployerView;
    private EditText gradeEmployeeView;

    /**
     * Filled from the three text fields only when unregister is chosen and all three parse;
     * AssignTask's constructor copies them into the note text.
     */
    private int pause;
    private int gradeEmployer;
    private int gradeEmployee;

    private CameraSource cameraSource;
    private SurfaceView cameraView;

    private TextView errorView;

    /**
     * Non-null while a request is in flight. It is guarded by the activity monitor through
     * startAssignTask, clearAssignTask and the home-button block, so at most one request runs at a
     * time.
     */
    private AssignTask assignTask;

    /**
     * True when the user held none of the listed equipment at start. It is fixed for the life of
     * the activity and flips the title, menu items, grade fields, pass button and scan rules.
     */
    private boolean registerMode;
    /**
     * Ids the user held when the screen opened. In unregister mode these are the ids sent, because
     * the visible list must be empty before unregister is allowed.
     */
    private HashSet<Long> initialEquipments = new HashSet<>();
    private EquipmentsAdapter assignedEquipments;

    /**
     * Set when the user asks to scan and cleared by stopCamera. surfaceCreated and
     * onRequestPermissionsResult read it to decide whether a late callback should still start the
     * preview.
     */
    private boolean scanningRequested;
    /**
     * Tracks the SurfaceView lifecycle. It goes true in surfaceCreated and false in
     * surfaceDestroyed, which happens when the view is shown or hidden.
     */
    private boolean surfaceCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setContentView must come before any findViewById below, or every lookup would return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_equipment);

        // Initializing the UI //

        assignedEquipments = new EquipmentsAdapter(this);

        // The intent carries the assignment, project and equipment as JSON strings. The project
        // extra may be absent, and the others are parsed without a null check.
        Intent intent = getIntent();

        // Any parse error is only logged. The screen still opens with whatever was filled before
        // the failure, for example an assignment but an empty equipment map.
        try {

            assignment = new Assignment();
            assignment.fromJSON(new JSONObject(intent.getStringExtra("assignment")));

            if (intent.getStringExtra("project") != null) {
                project = new Project();
                project.fromJSON(new JSONObject(intent.getStringExtra("project")));
            }

            // Each equipment goes into the lookup map. The ones whose username equals the
            // assignment's user are both remembered as initial and shown in the list; e.g. with
            // user "a", items {1:"a", 2:null, 3:"b"} give list [1] and initialEquipments {1}.
            for (Equipment equipment: JSONUtils.fromJSON(new JSONArray(
                    intent.getStringExtra("equipments")), Equipment.class)) {

                equipments.put(equipment.getId(), equipment);

                if (assignment.getUsername().equals(equipment.getUsername())) {
                    initialEquipments.add(equipment.getId());
                    assignedEquipments.add(equipment);
                }
            }

        } catch (Exception e) {
            //noinspection HardCodedStringLiteral
            LOG.error("Error starting the assign equipment activity", e);
        }

        // An empty list here means the user holds nothing, so the screen registers new equipment.
        // Otherwise it collects the held items back.
        registerMode = assignedEquipments.isEmpty();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title and the close icon follow the mode; home is handled in
            // onOptionsItemSelected as a cancel.
            actionBar.setTitle(registerMode ? R.string.assign_equipment_register_title :
                    R.string.assign_equipment_unregister_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_close_clear_cancel);
        }

        progressView = findViewById(R.id.progress);

        pauseView = findViewById(R.id.pause);
        gradeEmployerView = findViewById(R.id.grade_employer);
        gradeEmployeeView = findViewById(R.id.grade_employee);

        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_date_range, null);

        TextView textView = findViewById(R.id.date);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        //noinspection HardCodedStringLiteral
        textView.setText(getString(R.string.reassign_project_task_date, assignment.getStartTime()));

        icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_access_time, null);

        textView = findViewById(R.id.time);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        //noinspection HardCodedStringLiteral
        textView.setText(getString(R.string.reassign_project_task_time,
                assignment.getStartTime(), assignment.getEndTime()));

        ((TextView) findViewById(R.id.name)).setText(assignment.getName());

        // Without a project the value and its label are both removed with GONE, so no empty row is
        // left.
        textView = findViewById(R.id.project);
        if (project != null) {
            textView.setText(project.getDescription());
        } else {
            findViewById(R.id.project_label).setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.workgroup)).setText(assignment.getWorkgroupName());

        ((ListView) findViewById(R.id.equipments)).setAdapter(assignedEquipments);

        // Pause and grades are needed only to unregister. INVISIBLE keeps their space in the
        // layout while hiding them in register mode.
        findViewById(R.id.grades).setVisibility(registerMode ? View.INVISIBLE : View.VISIBLE);

        // The pass button exists only in register mode. After the user confirms, it only drives
        // the progress bar through a timed animation, with no request sent.
        Button button = findViewById(R.id.generate_pass);
        button.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ask the user to confirm generating the pass
                AlertDialog alertDialog = new AlertDialog.Builder(AssignEquipmentActivity.this)
                        .setMessage(R.string.assign_equipment_generate_pass_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Skips the whole sequence if the bar is already visible, for
                                // example while AssignTask shows it, so the two animations do not
                                // overlap.
                                progressView.setIndeterminate(true);
                                if (progressView.getVisibility() != View.VISIBLE) {
                                    progressView.setAlpha(0f);
                                    progressView.setVisibility(View.VISIBLE);
                                    int duration = getResources().getInteger(
                                            android.R.integer.config_shortAnimTime);
                                    // The chain fades in over config_shortAnimTime, then runs a
                                    // 4000 ms animation to the alpha it already has, which acts as
                                    // a hold, then fades out and sets GONE. With a 200 ms short
                                    // time, the bar shows for about 4.4 seconds.
                                    progressView.animate()
                                            .setDuration(duration)
                                            .alpha(1f)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    progressView.animate()
                                                            .setDuration(4000)
                                                            .alpha(1f)
                                                            .setListener(new AnimatorListenerAdapter() {
                                                                @Override
                                                                public void onAnimationEnd(
                                                                        Animator animation) {
                                                                    int duration = getResources().getInteger(
                                                                            android.R.integer.config_shortAnimTime);
                                                                    progressView.animate()
                                                                            .setDuration(duration)
                                                                            .alpha(0f)
                                                                            .setListener(new AnimatorListenerAdapter() {
                                                                                @Override
                                                                                public void onAnimationEnd(Animator animation) {
                                                                                    progressView.setVisibility(View.GONE);
                                                                                }
                                                                            });
                                                                }
                                                            });
                                                }
                                            });
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                alertDialog.show();
            }
        });

        // The same button toggles scanning, with scanningRequested as the state; it reads the flag
        // on the UI thread, where startCamera and stopCamera also change it.
        ImageButton scanButton = findViewById(R.id.qrscan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanningRequested) {
                    stopCamera();
                } else {
                    startCamera();
                }
            }
        });

        errorView = findViewById(R.id.error);
        cameraView = findViewById(R.id.camera_view);
        // The surface is created when the camera view becomes visible and destroyed when it goes
        // GONE; these callbacks keep surfaceCreated in step and stop the source once the surface
        // is gone.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceCreated = true;
                // Re-requests the camera if scanning was requested before the surface existed.
                // startCamera returns at once if the view is already visible, so this never starts
                // a second fade.
                if (scanningRequested) {
                    startCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceCreated = false;
                // Hiding the view in stopCamera destroys the surface and lands here. The second
                // stopCamera call then finds the view GONE and only clears the flag.
                stopCamera();
            }
        });

        try {

            // The detector only looks for QR codes, and its processor runs off the UI thread.
            BarcodeDetector detector = new BarcodeDetector.Builder(this)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();

            detector.setProcessor(new Detector.Processor<Barcode>() {

                private final Pattern pattern = Pattern.compile(
                        "^workgenda://equipment/(\\d+)");

                @Override
                public void release() {
                    //noinspection HardCodedStringLiteral
                    LOG.debug("Released the barcode detector");
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {

                    SparseArray<Barcode> barcodes = detections.getDetectedItems();

                    // Frames with no code arrive often and are dropped silently; when several
                    // codes are seen, only the first entry is used.
                    if (barcodes.size() == 0)
                        return;

                    Barcode code = barcodes.valueAt(0);
                    //noinspection HardCodedStringLiteral
                    LOG.debug("Detected barcode {}", code.rawValue);

                    Matcher matcher = pattern.matcher(code.rawValue);
                    if (!matcher.find()) {
                        showError(R.string.assign_equipment_error_qrscan_invalid_code);
                        return;
                    }

                    // The parsed id must be one of the equipment passed in the intent; ids outside
                    // that set are reported as invalid equipment rather than sent to the server.
                    final long equipmentId = Long.parseLong(matcher.group(1));
                    final Equipment equipment = equipments.get(equipmentId);
                    if (equipment == null) {
                        showError(R.string.assign_equipment_error_qrscan_invalid_equipment);
                        return;
                    }

                    // The list is an ArrayAdapter bound to a ListView, so edits and the mode
                    // checks run on the UI thread instead of the detector thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int position = assignedEquipments.getPosition(equipment);
                            if (registerMode) {
                                // In register mode an item is rejected if it is already in the
                                // list or already has any owner, including the current user.
                                if (position >= 0 || equipment.getUsername() != null) {
                                    showError(R.string.
                                            assign_equipment_error_qrscan_already_assigned_equipment);
                                    return;
                                }

                                // Builds the user-property key from the description, lowercased
                                // with whitespace runs turned into dashes; e.g. "Safety  Vest"
                                // gives "equipment-size-safety-vest".
                                String key = "equipment-size-" +
                                        equipment.getDescription().toLowerCase().replaceAll("\\s+",
                                                "-");
                                String size = assignment.getUserExtraProp(key);
                                // A missing or empty preferred size accepts any size; otherwise
                                // the sizes must match ignoring case, so a preferred "M" accepts
                                // "m" but rejects "L".
                                if (size != null && !size.isEmpty() &&
                                        !size.equalsIgnoreCase(equipment.getSize())) {
                                    showError(R.string.
                                            assign_equipment_error_qrscan_wrong_size_equipment);
                                    return;
                                }

                                // A successful scan adds one item and closes the camera, so each
                                // further item needs another press of the scan button.
                                assignedEquipments.add(equipment);
                                stopCamera();
                            } else if (position >= 0) {
                                assignedEquipments.remove(equipment);
                                stopCamera();
                            }
                        }
                    });
                }
            });

            // If the native detector is not ready, the screen shows a message depending on
            // connectivity: a detector error when a network is connected, otherwise a no-network
            // message. The camera source is still built.
            if (!detector.isOperational()) {
                LOG.error("Could not set up the barcode detector!");
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                    showError(netInfo != null && netInfo.isConnected() ?
                            R.string.qrcode_login_error_barcode_detector :
                            R.string.qrcode_login_error_no_network);
                }
            }

            // Couples the detector to a camera feed at a requested 640 by 480 preview size; the
            // camera is started later in startCamera, not here.
            cameraSource = new CameraSource.Builder(this, detector)
                    .setRequestedPreviewSize(640, 480)
                    .build();

        } catch (Exception e) {
            LOG.error("Exception occurred while setting up the barcode detector", e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.assign_equipment, menu);

        // Exactly one of the two actions is shown, matching the mode chosen in onCreate.
        menu.findItem(R.id.action_register).setVisible(registerMode);
        menu.findItem(R.id.action_unregister).setVisible(!registerMode);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Shares the activity monitor with startAssignTask and clearAssignTask. While a
                // request runs, the close button is consumed and does nothing.
                synchronized (AssignEquipmentActivity.this) {
                    if (assignTask != null) {
                        // TODO
                        // This should be better handled
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                return true;
            }

            case R.id.action_register:

                // Register needs at least one scanned item; otherwise it shows a dialog and sends
                // nothing.
                if (assignedEquipments.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.assign_equipment_error_register_nothing_assigned);

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }

                startAssignTask();

                return true;

            case R.id.action_unregister:

                // Unregister is allowed only after every held item has been scanned out of the
                // list.
                if (!assignedEquipments.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.assign_equipment_error_unregister_still_assigned);

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }

                // The three fields are parsed in order, and the first failure marks its field and
                // stops. For example, an empty pause field throws NumberFormatException, so the
                // grades are not parsed and no task starts.
                try {
                    pause = Integer.parseInt(pauseView.getText().toString());
                } catch (Exception e) {
                    pauseView.setError(getString(R.string.assign_equipment_error_register_invalid_number));
                    return true;
                }

                try {
                    gradeEmployer = Integer.parseInt(gradeEmployerView.getText().toString());
                } catch (Exception e) {
                    gradeEmployerView.setError(getString(R.string.assign_equipment_error_register_invalid_number));
                    return true;
                }

                try {
                    gradeEmployee = Integer.parseInt(gradeEmployeeView.getText().toString());
                } catch (Exception e) {
                    gradeEmployeeView.setError(getString(R.string.assign_equipment_error_register_invalid_number));
                    return true;
                }

                startAssignTask();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the preview only if this is the camera request, scanning is still wanted and the
        // first result is a grant; a stop or a denial in the meantime leaves the camera off.
        if (requestCode == CAMERA_PERMISSION_REQUEST && scanningRequested && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(cameraView.getHolder());
            } catch (IOException e) {
                LOG.error("Error starting the camera", e);
            }
        }
    }

    /**
     * Takes a string resource id and resolves it before posting, so it can be called from the
     * detector thread.
     */
    private void showError(int messageId) {
        showError(getString(messageId));
    }

    /**
     * Posts to the UI thread because callers include the detector processor, which does not run on
     * it.
     */
    private void showError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setText(error);
            }
        });
    }

    /**
     * Shows the camera view with a fade and starts the source at the end of the fade. Everything
     * runs on the UI thread, so the flag and view checks cannot interleave with stopCamera.
     */
    private void startCamera() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A visible view means a start is already under way or done; this also makes the
                // call from surfaceCreated a no-op during the normal fade-in.
                if (cameraView.getVisibility() == View.VISIBLE)
                    return;

                scanningRequested = true;

                // When the surface already exists, the request is only recorded and the method
                // returns here without fading anything in.
                if (surfaceCreated)
                    return;

                // Hides the keyboard left open by the pause or grade fields so it does not cover
                // the camera preview.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                int duration = getResources().getInteger(
                        android.R.integer.config_longAnimTime);
                cameraView.setAlpha(0f);
                cameraView.setVisibility(View.VISIBLE);
                // The error line is cleared and shown together with the camera, so messages from
                // the previous scan do not carry over.
                errorView.setText("");
                errorView.setVisibility(View.VISIBLE);
                cameraView.animate()
                        .setDuration(duration)
                        .alpha(1f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    // The permission is checked only after the fade-in. Without
                                    // it, this asks for it under CAMERA_PERMISSION_REQUEST and
                                    // returns; onRequestPermissionsResult starts the preview once
                                    // it is granted.
                                    if (ActivityCompat.checkSelfPermission(
                                            AssignEquipmentActivity.this,
                                            Manifest.permission.CAMERA) !=
                                            PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                AssignEquipmentActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                CAMERA_PERMISSION_REQUEST);
                                        return;
                                    }
                                    cameraSource.start(cameraView.getHolder());
                                } catch (IOException e) {
                                    LOG.error("Error starting the camera", e);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Clears the request flag first, so a permission result or surface callback arriving later
     * will not restart the preview.
     */
    private void stopCamera() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                scanningRequested = false;

                if (cameraView.getVisibility() == View.VISIBLE) {
                    int duration = getResources().getInteger(
                            android.R.integer.config_longAnimTime);
                    // The source stops immediately, while the view only fades out and is set GONE
                    // at the end of the animation. Setting it GONE triggers surfaceDestroyed,
                    // which calls back into this method.
                    cameraView.animate()
                            .setDuration(duration)
                            .alpha(0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    cameraView.setVisibility(View.GONE);
                                    errorView.setVisibility(View.GONE);
                                }
                            });
                    cameraSource.stop();
                }

            }
        });

    }

    /**
     * Synchronized with clearAssignTask, so a second tap while a request runs is ignored. The ids
     * are collected here on the UI thread before the task starts.
     */
    private synchronized void startAssignTask() {
        if (assignTask == null) {
            Collection<Long> ids;
            // Register sends a fresh copy of the ids currently in the list. Unregister sends the
            // ids held at start, since the list is empty by then.
            if (registerMode) {
                ids = new ArrayList<>();
                for (int i = 0; i < assignedEquipments.getCount(); i++) {
                    ids.add(assignedEquipments.getItem(i).getId());
                }
            } else {
                ids = initialEquipments;
            }
            assignTask = new AssignTask(this, ids);
            assignTask.execute();
        }
    }

    private synchronized void clearAssignTask() {
        assignTask = null;
    }

    /**
     * Each row shows an equipment description and size; rows are inflated once and then reused
     * through the convertView argument.
     */
    private static class EquipmentsAdapter extends ArrayAdapter<Equipment> {

        private final LayoutInflater mInflater;

        EquipmentsAdapter(Context context) {
            super(context, R.layout.item_assign_equipment);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_assign_equipment, parent, false);
            }

            TextView descriptionView = view.findViewById(R.id.description);
            TextView sizeView = view.findViewById(R.id.size);

            Equipment equipment = getItem(position);
            // A null item shows blank text instead of throwing, so a stale position still renders
            // a row.
            descriptionView.setText(equipment != null ? equipment.getDescription() : "");
            sizeView.setText(equipment != null ? equipment.getSize() : "");
            return view;
        }
    }

    /**
     * Sends the assign or unassign call and, for unassign, a follow-up note. Static with a weak
     * reference, so the task does not keep a closed activity alive.
     */
    private static class AssignTask extends AsyncTask<Void, Void, HttpRpcResponse> {

        private WeakReference<AssignEquipmentActivity> activityRef;

        /**
         * Copied so doInBackground never reads activity fields from the worker thread.
         */
        private boolean registerMode;

        private long assignmentId;
        private String username;
        private String noteText;
        private Date noteDate;

        private Collection<Long> equipmentIds;

        AssignTask(AssignEquipmentActivity activity,
                   Collection<Long> equipmentIds) {

            // Every later access goes through activityRef.get() and checks for null or finishing
            // before touching views.
            activityRef = new WeakReference<>(activity);

            registerMode = activity.registerMode;

            assignmentId = activity.assignment.getId();
            username = activity.assignment.getUsername();

            this.equipmentIds = equipmentIds;

            // In register mode the three numbers are never parsed, and no note is sent.
            noteText = activity.getString(R.string.assign_equipment_evaluation_note,
                    activity.pause, activity.gradeEmployer, activity.gradeEmployee);
            // The note is dated with the assignment start time, not the time it is sent.
            noteDate = activity.assignment.getStartTime();
        }

        /**
         * Fades the progress bar in only if it is not already visible, for example from the pass
         * button animation.
         */
        @Override
        protected void onPreExecute() {
            AssignEquipmentActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.progressView.setIndeterminate(true);
                if (activity.progressView.getVisibility() != View.VISIBLE) {
                    activity.progressView.setAlpha(0f);
                    activity.progressView.setVisibility(View.VISIBLE);
                    int duration = activity.getResources().getInteger(
                            android.R.integer.config_shortAnimTime);
                    activity.progressView.animate()
                            .setDuration(duration)
                            .alpha(1f)
                            .setListener(null);
                }
            }
        }

        /**
         * Runs on the UI thread. It hides the progress bar, frees the task slot, then acts on the
         * HTTP code.
         */
        @Override
        protected void onPostExecute(HttpRpcResponse response) {

            final AssignEquipmentActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            int duration = activity.getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            activity.progressView.animate()
                    .setDuration(duration)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            AssignEquipmentActivity activity = activityRef.get();
                            if (activity == null || activity.isFinishing())
                                return;
                            activity.progressView.setVisibility(View.GONE);
                        }
                    });

            // Cleared before the outcome is handled, so after an error dialog the user can retry
            // from the menu.
            activity.clearAssignTask();

            switch (response.getHttpCode()) {
                case HTTP_OK:
                    try {
                        HttpRpcResult result = response.getResult();
                        // On success the caller receives the server's result array as a JSON
                        // string in the "result" extra, and the screen closes.
                        if (result.isSuccess()) {
                            activity.setResult(RESULT_OK, new Intent().putExtra(
                                    "result", result.getResultArray().toString()));
                            activity.finish();
                        } else {
                            //noinspection HardCodedStringLiteral
                            String message;
                            // Two server causes carry the offending equipment id in the result
                            // object, which is mapped back to its description and size through the
                            // equipments map. Any other cause is shown verbatim inside a generic
                            // message.
                            switch (result.getCause()) {
                                case "invalid.equipment": {
                                    JSONObject object = result.getResultObject();
                                    Equipment equipment = activity.equipments.get(object.getLong("id"));
                                    message = activity.getString(
                                            R.string.assign_equipment_error_register_invalid_equipment,
                                            equipment.getDescription(), equipment.getSize());
                                    break;
                                }
                                case "already.assigned.equipment": {
                                    JSONObject object = result.getResultObject();
                                    Equipment equipment = activity.equipments.get(object.getLong("id"));
                                    message = activity.getString(
                                            R.string.assign_equipment_error_register_already_assigned_equipment,
                                            equipment.getDescription(), equipment.getSize());
                                    break;
                                }
                                default: {
                                    message = activity.getString(
                                            R.string.reassign_project_error_unknown,
                                            result.getCause());
                                    break;
                                }
                            }
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(activity).setMessage(message);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        //noinspection HardCodedStringLiteral
                        LOG.error("Error parsing the response", e);
                    }
                    break;

                case HTTP_UNAUTHORIZED:
                // Both status codes show a password-changed dialog. Confirming it cancels the
                // screen if still open, wipes and saves the stored settings, and broadcasts the
                // settings change.
                case HTTP_FORBIDDEN: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(R.string.error_password_changed)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AssignEquipmentActivity activity = activityRef.get();
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.setResult(RESULT_CANCELED);
                                        activity.finish();
                                    }
                                    Settings.getInstance().clear().save();
                                    SystemBroadcastReceiver.sendSettingsChanged();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;
                }

                // Other HTTP codes show a dialog only when the response carries an exception;
                // without one nothing is shown, and the screen stays open.
                default:
                    if (response.getException() != null) {
                        String message = activity.getString(
                                R.string.reassign_project_error_unknown, response.getException()
                                        .getLocalizedMessage());
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                activity).setMessage(message);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
            }

        }

        /**
         * Runs on a worker thread and uses only the values copied in the constructor. It sends the
         * first request, then a note request only for a successful unassign.
         */
        @Override
        protected HttpRpcResponse doInBackground(Void... params) {

            HttpRpcResponse response;

            try {

                // The username and the assignment go as single POST parameters, and each equipment
                // id is added as its own repeated "id" parameter; e.g. ids [3, 7] become id=3 and
                // id=7.
                HttpRpcRequest.Builder builder = new HttpRpcRequest.Builder()
                        .setModule("workgenda/equipments")
                        //noinspection HardCodedStringLiteral
                        .setMethod(registerMode ? "assign" : "unassign")
                        .setPost()
                        .addParam("username", username)
                        .addParam("assignment", assignmentId);

                for (Long equipmentId : equipmentIds) {
                    builder.addParam("id", equipmentId);
                }

                HttpRpcRequest request = builder.build();

                response = request.getResponse();
                // A non-OK code or a failed result is logged and returned as is, so onPostExecute
                // can show the cause and the note is never sent.
                if (response.getHttpCode() != HTTP_OK || !response.getResult().isSuccess()) {
                    //noinspection HardCodedStringLiteral
                    LOG.error("Error {} equipments {}: {}",
                            registerMode ? "assigning" : "unassigning", equipmentIds, response);
                    return response;
                }
                // Only an unregister carries the pause and the grades, as a note.
                if (registerMode) {
                    return response;
                }

                // The note goes to a different module, with the assignment start date formatted as
                // yyyy-MM-dd and the text built from pause and grades, each as a one-element array
                // parameter.
                request = new HttpRpcRequest.Builder()
                        .setModule("workgenda/users")
                        //noinspection HardCodedStringLiteral
                        .setMethod("addNote")
                        .setPost()
                        .addParam("username", username)
                        //noinspection HardCodedStringLiteral
                        .addParam("date[]", new SimpleDateFormat("yyyy-MM-dd").
                                format(noteDate))
                        .addParam("note[]", noteText)
                        .build();

                // The note's own response is discarded; the method returns the equipment call's
                // response, so a failed note still counts as success for the screen.
                request.getResponse();

            } catch (Exception e) {
                //noinspection HardCodedStringLiteral
                LOG.error("Error {} equipments {}: {}",
                        registerMode ? "assigning" : "unassigning", equipmentIds, e);
                // Any exception from either request, including a failure while building them, is
                // wrapped in a response object, so onPostExecute always receives a non-null value.
                return new HttpRpcResponse(e);
            }

            return response;
        }
    }

}
