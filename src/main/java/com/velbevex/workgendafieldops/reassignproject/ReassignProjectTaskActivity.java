/*
 * Lets the user move the people assigned to one planned task onto a different project or workgroup
 * from a chosen time onward, and then submits the change. onCreate reads the locations, projects,
 * workgroups and timeslot from JSON intent extras and builds two spinners: one for the target
 * project and one for the slice time. It also builds a list with one editable AssignmentInfo per
 * assigned user. Row buttons and the workgroup spinner edit those AssignmentInfo objects in place,
 * and each edit rebinds the list. The save action hands a snapshot to SaveTask, which posts it as
 * one RPC and turns the HTTP code and result cause into finishing the screen or showing a dialog.
 */
package com.velbevex.workgendafieldops.reassignproject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.SystemBroadcastReceiver;
import com.velbevex.workgendafieldops.model.Location;
import com.velbevex.workgendafieldops.model.Project;
import com.velbevex.workgendafieldops.model.User;
import com.velbevex.workgendafieldops.model.Workgroup;
import com.velbevex.workgendafieldops.rpc.HttpRpcRequest;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;
import com.velbevex.workgendafieldops.settings.Settings;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReassignProjectTaskActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger(ReassignProjectTaskActivity.class);
    /**
     * One entry per user assigned to the timeslot. Rows edit these objects directly, and SaveTask
     * reads the same objects when it builds its request.
     */
    private ArrayList<AssignmentInfo> assignments = new ArrayList<>();
    /**
     * Id-keyed lookups filled once in onCreate. The row binding and the workgroup filter read them
     * afterwards.
     */
    private HashMap<Long, Location> locations = new HashMap<>();
    private HashMap<Long, Project> projects = new HashMap<>();
    private HashMap<Long, Workgroup> workgroups = new HashMap<>();
    /**
     * Location of the timeslot, taken from the location of the timeslot's workgroup. Workgroup
     * filtering compares each user's location against it.
     */
    private long locationId;
    private long originalProjectId;
    /**
     * Project chosen in the top spinner. A row's reassign button copies it into that row. It is 0
     * when the spinner returns no item.
     */
    private long newProjectId;
    private ProgressBar progressView;
    private Timeslot timeslot;
    private DateFormat timeFormat;
    private ContentAdapter assignmentsAdapter;
    /**
     * Start of the new assignment in epoch milliseconds, taken from the slice-time spinner. It is
     * 0 when nothing is selected.
     */
    private long sliceTime;
    /**
     * Non-null only while a save is running. It is read and written under the activity's monitor
     * by startSaveTask, clearSaveTask and the close button.
     */
    private SaveTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reassign_project_task);

        Intent intent = getIntent();
        // The granularity in minutes sets both the rounding of the first slice time and the step
        // between offered times. It defaults to 5 when the extra is absent.
        int taskGranularity = intent.getIntExtra("taskGranularity", 5);

        try {
            for (Location location : JSONUtils.fromJSON(new JSONArray(intent.getStringExtra("locations")), Location.class)) {
                locations.put(location.getId(), location);
            }
            for (Project project : JSONUtils.fromJSON(new JSONArray(intent.getStringExtra("projects")), Project.class)) {
                projects.put(project.getId(), project);
            }
            for (Workgroup workgroup : JSONUtils.fromJSON(new JSONArray(intent.getStringExtra("workgroups")), Workgroup.class)) {
                workgroups.put(workgroup.getId(), workgroup);
            }
            timeslot = new Timeslot();
            timeslot.fromJSON(new JSONObject(intent.getStringExtra("timeslot")));
            originalProjectId = timeslot.getProjectId();
            // The workgroup lookup uses the map filled just above, so the workgroups extra must
            // already be parsed at this point.
            locationId = workgroups.get(timeslot.getWorkgroupId()).getLocationId();
        } catch (Exception e) {
            LOG.error("Error retrieving the task", e);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.reassign_project_task_dialog_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_close_clear_cancel);
        }

        progressView = findViewById(R.id.progress);

        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_date_range, null);
        TextView viewDate = findViewById(R.id.date);
        viewDate.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        viewDate.setText(getString(R.string.reassign_project_task_date, timeslot.getStartTime()));

        drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_access_time, null);
        TextView viewTime = findViewById(R.id.time);
        viewTime.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        viewTime.setText(getString(R.string.reassign_project_task_time, timeslot.getStartTime(), timeslot.getEndTime()));

        TextView viewDescription = findViewById(R.id.description);
        if (TextUtils.isEmpty(timeslot.getTaskDescription())) {
            viewDescription.setVisibility(View.GONE);
        } else {
            viewDescription.setText(timeslot.getTaskDescription());
            viewDescription.setVisibility(View.VISIBLE);
        }

        TextView viewProject = findViewById(R.id.original_project);
        Project project = projects.get(originalProjectId);
        viewProject.setText(project.getDescription());
        // Starting the target at the original project lets the loop at the end of onCreate
        // preselect it in the spinner.
        newProjectId = project.getId();

        final ArrayAdapter<Project> projectsAdapter = new ArrayAdapter<>(this, R.layout.large_spinner_item, android.R.id.text1);
        projectsAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);

        Spinner spinnerProject = findViewById(R.id.new_project);
        spinnerProject.setAdapter(projectsAdapter);
        spinnerProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Project project = projectsAdapter.getItem(position);
                newProjectId = project != null ? project.getId() : 0L;
                // Rebinding every row re-evaluates whether each reassign button is enabled for the
                // newly chosen project.
                assignmentsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Not used
            }
        });

        timeFormat = DateFormat.getTimeInstance();

        // Round the current time up to the next granularity step
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        // The remainder is always added, even when the minute is already on a step. With 5-minute
        // steps, minute 12 gives 12 % 5 = 2 and adds 3, landing on 15. Minute 10 gives 0 and adds
        // 5, also landing on 15.
        int minuteRemaining = taskGranularity - minute % taskGranularity;
        // Calendar is lenient by default, so a value such as 58 + 2 = 60 rolls over into minute 0
        // of the next hour.
        calendar.set(Calendar.MINUTE, minute + minuteRemaining);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final ArrayAdapter<ChangeTimeInfo> sliceTimeAdapter = new ArrayAdapter<>(this, R.layout.large_spinner_item, android.R.id.text1);
        sliceTimeAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);

        // Offers every step from the rounded time up to, but excluding, the timeslot end. For
        // example, a rounded time of 10:15 with a 5-minute step and an end of 10:30 yields 10:15,
        // 10:20 and 10:25. If the rounded time is already at or past the end, the list stays empty
        // and sliceTime stays 0.
        while (calendar.getTimeInMillis() < timeslot.getEndTime()) {
            sliceTimeAdapter.add(new ChangeTimeInfo(calendar.getTimeInMillis()));
            calendar.add(Calendar.MINUTE, taskGranularity);
        }

        Spinner spinnerSliceTime = findViewById(R.id.slice_time);
        spinnerSliceTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ChangeTimeInfo changeTimeInfo = sliceTimeAdapter.getItem(position);
                // Only the epoch milliseconds are kept. The spinner shows the same value through
                // ChangeTimeInfo.toString.
                sliceTime = changeTimeInfo != null ? changeTimeInfo.time : 0L;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sliceTime = 0L;
            }
        });
        spinnerSliceTime.setAdapter(sliceTimeAdapter);

        assignments = new ArrayList<>();
        // Every user starts on the timeslot's own project and workgroup, so no row counts as
        // changed until it is edited.
        for (User user : timeslot.getAssignments()) {
            assignments.add(new AssignmentInfo(timeslot, user));
        }

        RecyclerView recyclerView = findViewById(R.id.assignments);
        assignmentsAdapter = new ContentAdapter();
        recyclerView.setAdapter(assignmentsAdapter);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        projectsAdapter.addAll(projects.values());
        // The projects are sorted by description before the original project's position is
        // searched, because sorting moves items and the position must be found in the final order.
        projectsAdapter.sort(new Comparator<Project>() {
            @Override
            public int compare(Project o1, Project o2) {
                return o1.getDescription().compareTo(o2.getDescription());
            }
        });

        for (int position = 0; position < projectsAdapter.getCount(); position++) {
            project = projectsAdapter.getItem(position);
            if (project != null && project.getId() == newProjectId) {
                spinnerProject.setSelection(position);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reassign_project_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // Uses the same lock as startSaveTask and clearSaveTask. While a save is in
                // flight, the close button does nothing, so the screen cannot finish under the
                // running request.
                synchronized (this) {
                    if (saveTask == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                break;
            }
            case R.id.action_save: {
                // The server is called only if at least one row differs from the timeslot in
                // project or workgroup. Otherwise saving behaves like cancelling.
                for (AssignmentInfo assignment : assignments) {
                    if (assignment.isProjectChanged() || assignment.isWorkgroupChanged()) {
                        startSaveTask();
                        return true;
                    }
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The null check makes repeated taps on save start at most one request until clearSaveTask
     * runs.
     */
    private synchronized void startSaveTask() {
        if (saveTask == null) {
            saveTask = new SaveTask(this);
            saveTask.execute();
        }
    }

    private synchronized void clearSaveTask() {
        saveTask = null;
    }

    /**
     * Runs the reassignment request off the main thread. It holds the activity only weakly, and
     * each UI callback first checks that the activity still exists and is not finishing before
     * touching views.
     */
    private static class SaveTask extends AsyncTask<Void, Void, HttpRpcResponse> {
        private WeakReference<ReassignProjectTaskActivity> activityRef;
        private ArrayList<AssignmentInfo> assignments;
        private Timeslot timeslot;
        private long sliceTime;

        SaveTask(ReassignProjectTaskActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // The list is copied, but its AssignmentInfo objects are the same ones the rows edit.
            // sliceTime is captured now, so later spinner changes do not affect this request.
            this.assignments = new ArrayList<>(activity.assignments);
            this.timeslot = activity.timeslot;
            this.sliceTime = activity.sliceTime;
        }

        @Override
        protected void onPreExecute() {
            ReassignProjectTaskActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressView.setIndeterminate(true);
            // The fade-in runs only when the bar is hidden, so an already visible bar is not reset
            // to transparent.
            if (activity.progressView.getVisibility() != View.VISIBLE) {
                activity.progressView.setAlpha(0.0f);
                activity.progressView.setVisibility(View.VISIBLE);
                int duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
                activity.progressView.animate().setDuration(duration).alpha(1.0f).setListener(null);
            }
        }

        @Override
        protected void onPostExecute(HttpRpcResponse response) {
            ReassignProjectTaskActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            int duration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
            activity.progressView.animate().setDuration(duration).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // This runs after the animation, possibly after the activity has gone, so the
                    // reference is checked again.
                    ReassignProjectTaskActivity activity = activityRef.get();
                    if (activity == null || activity.isFinishing()) return;

                    activity.progressView.setVisibility(View.GONE);
                }
            });

            // The task is cleared before the response is handled, so after any error dialog the
            // user can press save again or close the screen.
            activity.clearSaveTask();

            switch (response.getHttpCode()) {
                case HttpURLConnection.HTTP_OK: {
                    try {
                        HttpRpcResult result = response.getResult();
                        if (result.isSuccess()) {
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        } else {
                            String message;
                            String cause = result.getCause();
                            // Three known causes map to their own messages. Any other cause string
                            // is inserted into the generic error message.
                            switch (cause) {
                                case "tasks.reassign-project.errors.overdue": {
                                    message = activity.getString(R.string.reassign_project_error_overdue);
                                    break;
                                }
                                case "tasks.reassign-project.errors.too_early": {
                                    message = activity.getString(R.string.reassign_project_error_too_early);
                                    break;
                                }
                                case "tasks.reassign-project.errors.too_late": {
                                    message = activity.getString(R.string.reassign_project_error_too_late);
                                    break;
                                }
                                default: {
                                    message = activity.getString(R.string.reassign_project_error_unknown, cause);
                                    break;
                                }
                            }

                            // On a rejected request the activity stays open with the user's edits
                            // intact, so they can pick another slice time and retry.
                            AlertDialog dialog = new AlertDialog.Builder(activity)
                                    .setMessage(message)
                                    .create();
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        LOG.error("Error parsing the response", e);
                    }
                    break;
                }
                // A 401 or 403 is treated as lost credentials. Pressing OK closes this screen,
                // clears and saves the stored settings, and broadcasts the settings change.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN: {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.error_password_changed)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ReassignProjectTaskActivity activity = activityRef.get();
                                    if (activity != null && !activity.isFinishing()) {
                                        activity.setResult(RESULT_CANCELED);
                                        activity.finish();
                                    }
                                    Settings.getInstance().clear().save();
                                    SystemBroadcastReceiver.sendSettingsChanged();
                                }
                            })
                            .create();
                    dialog.show();
                    break;
                }
                default: {
                    // For other HTTP codes, a dialog appears only when the response carries an
                    // exception. Otherwise the failure is only logged by doInBackground.
                    if (response.getException() != null) {
                        String errorMessage = activity.getString(R.string.reassign_project_error_unknown, response.getException().getLocalizedMessage());

                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setMessage(errorMessage)
                                .create();
                        dialog.show();
                    }
                    break;
                }
            }
        }

        @Override
        protected HttpRpcResponse doInBackground(Void... voids) {
            try {
                // The slice time goes to the server as local wall-clock time at minute precision,
                // so seconds and the time zone are not sent.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                JSONObject data = new JSONObject();

                for (AssignmentInfo assignment : assignments) {
                    // One entry per username holds its projectId and workgroupId. A projectId of 0
                    // is what the stop button stores. If two rows share a username, the later
                    // row's entry replaces the earlier one.
                    data.put(assignment.getUser().getUsername(),
                            new JSONObject()
                                    .put("projectId", assignment.getProjectId())
                                    .put("workgroupId", assignment.getWorkgroupId()));
                }

                // The draft flag is sent as false. The whole per-user map travels as one JSON
                // string parameter next to the task id and slice time.
                HttpRpcRequest request = new HttpRpcRequest.Builder()
                        .setModule(R.string.rpc_module_planning)
                        .setMethod("reassignProject")
                        .setPost()
                        .addParam("task", timeslot.getTaskId())
                        .addParam("draft", false)
                        .addParam("sliceTime", dateFormat.format(sliceTime))
                        .addParam("data", data.toString())
                        .build();

                HttpRpcResponse response = request.getResponse();
                if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
                    LOG.error("Error retrieving the data for reassign project {}", response);
                }
                // Non-OK responses are still returned so onPostExecute can branch on their code.
                // Thrown exceptions are wrapped in a response instead, so onPostExecute receives
                // the exception through getException.
                return response;
            } catch (Exception e) {
                LOG.error("Error fetching the data for reassign project", e);
                return new HttpRpcResponse(e);
            }
        }
    }

    /**
     * This is an inner class so toString can use the activity's timeFormat. ArrayAdapter displays
     * each item through toString.
     */
    private class ChangeTimeInfo {
        private long time;

        ChangeTimeInfo(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return timeFormat.format(time);
        }
    }

    /**
     * Holds the editable target for one user. Its change checks always compare against the
     * timeslot's original project and workgroup, so a row edited back to the original values no
     * longer counts as changed.
     */
    private static class AssignmentInfo {
        Timeslot timeslot;
        User user;
        long workgroupId;
        long projectId;
        boolean expanded;

        AssignmentInfo(Timeslot timeslot, User user) {
            this.timeslot = timeslot;
            this.workgroupId = timeslot.getWorkgroupId();
            this.projectId = timeslot.getProjectId();
            this.user = user;
        }

        public Timeslot getTimeslot() {
            return timeslot;
        }

        public User getUser() {
            return user;
        }

        public long getWorkgroupId() {
            return workgroupId;
        }

        public void setWorkgroupId(long workgroupId) {
            this.workgroupId = workgroupId;
        }

        public long getProjectId() {
            return projectId;
        }

        public void setProjectId(long projectId) {
            this.projectId = projectId;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        boolean isWorkgroupChanged() {
            return workgroupId != timeslot.getWorkgroupId();
        }

        boolean isProjectChanged() {
            return projectId != timeslot.getProjectId();
        }
    }

    /**
     * Binds each AssignmentInfo to a row. Edits in any row call notifyDataSetChanged on this
     * adapter, which rebinds every row.
     */
    private class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            AssignmentInfo assignmentInfo = assignments.get(position);
            // Holders are reused across positions, so the row's target is swapped on every bind
            // before any listener can act on it.
            holder.assignmentInfo = assignmentInfo;

            // Passing 0 as the resource clears the image, so unchanged rows show no marker.
            holder.modifiedView.setImageResource(assignmentInfo.isProjectChanged() || assignmentInfo.isWorkgroupChanged() ?
                    R.drawable.ic_modified_item : 0);

            User user = assignmentInfo.getUser();

            holder.nameView.setText(user.getName());
            holder.hrIdView.setText(user.getHrId());

            Project project = projects.get(assignmentInfo.getProjectId());
            // Covers a project id with no entry in the map, such as the 0 set by the stop button.
            // The row then shows the stopped label and hides the project, workgroup and stop
            // controls.
            if (project == null) {
                holder.projectLabelView.setText(getString(R.string.reassign_project_task_stopped));
                holder.projectView.setVisibility(View.GONE);
                holder.workgroupLabelView.setVisibility(View.GONE);
                holder.workgroupView.setVisibility(View.GONE);
                holder.stopView.setVisibility(View.GONE);
            } else {
                holder.projectLabelView.setText(getString(R.string.reassign_project_task_new_project));
                holder.projectView.setVisibility(View.VISIBLE);
                holder.projectView.setText(project.getDescription());
                holder.workgroupLabelView.setVisibility(View.VISIBLE);
                holder.workgroupView.setVisibility(View.VISIBLE);
                holder.stopView.setVisibility(View.VISIBLE);
            }

            holder.updateWorkgroups();

            // Reassigning is offered only if the project in the top spinner would give this user
            // at least one workgroup. The check uses the same filter as the row's own workgroup
            // list.
            holder.reassignView.setEnabled(!holder.getAvailableWorkgroups(newProjectId).isEmpty());
        }

        @Override
        public int getItemCount() {
            return assignments.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView modifiedView;
        private TextView nameView;
        private TextView hrIdView;
        private TextView projectLabelView;
        private TextView projectView;
        private Spinner workgroupView;
        private TextView workgroupLabelView;
        private Button stopView;
        private Button reassignView;
        /**
         * Points at whichever assignment was bound most recently. The click and selection
         * listeners below always act on that assignment.
         */
        private AssignmentInfo assignmentInfo;
        private ArrayAdapter<Workgroup> workgroupsAdapter;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_reassign_project_task_assignment, parent, false));

            modifiedView = itemView.findViewById(R.id.modified);
            nameView = itemView.findViewById(R.id.name);
            hrIdView = itemView.findViewById(R.id.hrid);
            projectLabelView = itemView.findViewById(R.id.project_label);
            projectView = itemView.findViewById(R.id.project);
            workgroupLabelView = itemView.findViewById(R.id.workgroup_label);

            workgroupsAdapter = new ArrayAdapter<>(ReassignProjectTaskActivity.this, R.layout.medium_spinner_item, android.R.id.text1);
            workgroupsAdapter.setDropDownViewResource(R.layout.medium_spinner_dropdown_item);

            workgroupView = itemView.findViewById(R.id.workgroup);
            workgroupView.setAdapter(workgroupsAdapter);
            workgroupView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Workgroup workgroup = workgroupsAdapter.getItem(position);
                    if (workgroup != null) {
                        long workgroupId = workgroup.getId();
                        // The id is compared first because setSelection in updateWorkgroups
                        // triggers this listener on every rebind. Notifying unconditionally would
                        // rebind all rows again and again.
                        if (assignmentInfo.getWorkgroupId() != workgroupId) {
                            assignmentInfo.setWorkgroupId(workgroupId);
                            assignmentsAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Not used
                }
            });

            stopView = itemView.findViewById(R.id.stop);
            stopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping only resets the project. The workgroup is kept, but its controls
                    // are hidden once the rebind finds no matching project.
                    assignmentInfo.setProjectId(0L);
                    assignmentsAdapter.notifyDataSetChanged();
                }
            });

            reassignView = itemView.findViewById(R.id.reassign);
            reassignView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the project changes here. On the rebind, updateWorkgroups may then
                    // select a different workgroup if the current one is not offered.
                    assignmentInfo.setProjectId(newProjectId);
                    assignmentsAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * The project only decides whether any result is returned, because an unknown id gives an
         * empty set. The workgroups offered depend on the user's workgroups and on how the user's
         * location relates to the timeslot's location.
         */
        Collection<Workgroup> getAvailableWorkgroups(long projectId) {
            Project project = projects.get(projectId);
            // A TreeSet removes duplicates and keeps the spinner ordered by the natural ordering
            // of Workgroup.
            TreeSet<Workgroup> availableWorkgroups = new TreeSet<>();
            if (project != null) {
                User user = assignmentInfo.getUser();
                long userLocationId = user.getLocationId();

                if (locationId != userLocationId) {
                    Location locationTimeslot = locations.get(locationId);
                    Location locationUser = locations.get(userLocationId);

                    // Workgroups of the timeslot location, matched to the user's workgroups by name
                    HashMap<String, Workgroup> timeslotWorkgroups = new HashMap<>();
                    for (Workgroup workgroup : workgroups.values()) {
                        if (workgroup.getLocationId() == locationId) {
                            // If two workgroups at the timeslot location share a name, whichever
                            // is put last wins the lookup.
                            timeslotWorkgroups.put(workgroup.getName(), workgroup);
                        }
                    }

                    // Cross-location users are offered workgroups only if either location lists
                    // the other as a fallback. Otherwise the set stays empty and the reassign
                    // button is disabled.
                    if (locationTimeslot.getFallbackIds().contains(userLocationId) ||
                            locationUser.getFallbackIds().contains(locationId)) {
                        // Each of the user's own workgroups is replaced by the timeslot-location
                        // workgroup of the same name. For example, a user in a group named "A"
                        // elsewhere is offered the local "A". Names without a local match are
                        // dropped.
                        for (long workgroupId : user.getWorkgroupIds()) {
                            Workgroup userWorkgroup = workgroups.get(workgroupId);
                            Workgroup workgroup = userWorkgroup != null ?
                                    timeslotWorkgroups.get(userWorkgroup.getName()) : null;
                            if (workgroup != null) {
                                availableWorkgroups.add(workgroup);
                            }
                        }
                    }
                } else {
                    // When the user is at the timeslot's location, their own workgroups are
                    // offered as they are.
                    for (long workgroupId : user.getWorkgroupIds()) {
                        Workgroup workgroup = workgroups.get(workgroupId);
                        if (workgroup != null) {
                            availableWorkgroups.add(workgroup);
                        }
                    }
                }
            }
            return availableWorkgroups;
        }

        void updateWorkgroups() {
            Collection<Workgroup> availableWorkgroups = getAvailableWorkgroups(assignmentInfo.getProjectId());
            // Change notifications are held back during the rebuild and sent once afterwards, so
            // the spinner is not refreshed once per item.
            workgroupsAdapter.setNotifyOnChange(false);
            workgroupsAdapter.clear();
            int position = 0;
            for (Workgroup workgroup : availableWorkgroups) {
                // The index is taken before the add, so it is the position the matching workgroup
                // will occupy. If nothing matches, it stays 0.
                if (workgroup.getId() == assignmentInfo.getWorkgroupId()) {
                    position = workgroupsAdapter.getCount();
                }
                workgroupsAdapter.add(workgroup);
            }
            workgroupsAdapter.notifyDataSetChanged();
            // When the assignment's workgroup is not offered, position 0 is selected. The
            // selection listener then stores that first workgroup's id, which marks the row as
            // changed. An empty list selects nothing and leaves the id as it was.
            workgroupView.setSelection(position);
        }
    }
}
