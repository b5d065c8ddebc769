/*
 * Shows the planned assignments of one chosen project with counts of planned and checked-in
 * entries, optionally narrowed by a text filter on each assignment's user extra property. A
 * FetchTask calls the getPlanningOverviewData RPC off the UI thread. It parses projects into its
 * own list and assignments straight into the fragment's lock-guarded assignments list, then on the
 * UI thread fills the project spinner and restores the previous selection. Selecting a project, or
 * a 600 ms pause after typing in the filter, calls reloadAssignments, which rebuilds the visible
 * subset and totals from that shared list. Settings-changed and synchronize broadcasts, received
 * while resumed, update the filter widgets or start a new fetch, and only one fetch is pending at
 * a time.
 */
package com.velbevex.workgendafieldops.planningoverview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.SystemBroadcastReceiver;
import com.velbevex.workgendafieldops.model.Project;
import com.velbevex.workgendafieldops.rpc.HttpRpcRequest;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;
import com.velbevex.workgendafieldops.settings.Feature;
import com.velbevex.workgendafieldops.settings.PlanningOverviewSettings;
import com.velbevex.workgendafieldops.settings.Settings;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanningOverviewFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger(PlanningOverviewFragment.class);

    /**
     * Static and holding the fragment only weakly, so a pending request does not keep the fragment
     * alive; each callback re-checks fragmentRef and isAdded before touching fragment state.
     */
    private static class FetchTask extends AsyncTask<Void, Void, HttpRpcResponse> {
        /**
         * Filled on the background thread and read in onPostExecute; AsyncTask orders those two
         * steps, so this list needs no lock.
         */
        private ArrayList<Project> projects = new ArrayList<>();
        private WeakReference<PlanningOverviewFragment> fragmentRef;

        FetchTask(PlanningOverviewFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected HttpRpcResponse doInBackground(Void... params) {
            try {
                HttpRpcResponse response = new HttpRpcRequest.Builder()
                        .setModule(R.string.rpc_module_operators)
                        .setMethod("getPlanningOverviewData")
                        .build()
                        .getResponse();
                // A non-200 reply is only logged here and returned; onPostExecute decides what to
                // show for 401, 403 and other codes.
                if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
                    LOG.error("Error retrieving the data for reassign project {}", response);
                } else {
                    HttpRpcResult result = response.getResult();
                    if (result.isSuccess()) {
                        JSONObject resultObject = result.getResultObject();
                        JSONObject projectsObject = resultObject.getJSONObject("projects");
                        // Projects arrive as an object keyed by project id; only the nested values
                        // are passed to Project.fromJSON, and the key string itself is not stored.
                        Iterator<String> iterator = projectsObject.keys();
                        while (iterator.hasNext()) {
                            String projectId = iterator.next();
                            Project project = new Project();
                            project.fromJSON(projectsObject.getJSONObject(projectId));
                            projects.add(project);
                        }

                        JSONArray assignments = resultObject.getJSONArray("assignments");
                        // Assignments are parsed only while the fragment still exists and is
                        // added; otherwise the assignments array is skipped, but the response is
                        // still returned for onPostExecute.
                        PlanningOverviewFragment fragment = fragmentRef.get();
                        if (fragment != null && fragment.isAdded()) {
                            // Same lock as reloadAssignments, which can run on the UI thread at
                            // the same time; clearing, refilling and sorting happen as one step,
                            // so a reader never sees a half-filled list.
                            synchronized (fragment.assignments) {
                                fragment.assignments.clear();
                                for (int i = 0; i < assignments.length(); i++) {
                                    Assignment assignment = new Assignment();
                                    assignment.fromJSON(assignments.getJSONObject(i));
                                    fragment.assignments.add(assignment);
                                }
                                // Sorted by name here, so every filtered subset that
                                // reloadAssignments builds keeps alphabetical order without
                                // sorting again.
                                Collections.sort(fragment.assignments, new Comparator<Assignment>() {
                                    @Override
                                    public int compare(Assignment o1, Assignment o2) {
                                        return o1.getName().compareTo(o2.getName());
                                    }
                                });
                            }
                        }
                    }
                }
                return response;
            } catch (Exception e) {
                LOG.error("Error fetching the data for planning overview", e);
                return new HttpRpcResponse(e);
            }
        }

        @Override
        protected void onPreExecute() {
            PlanningOverviewFragment fragment = fragmentRef.get();
            if ((fragment != null) && (fragment.isAdded())) {
                // Reset to indeterminate before each fetch; the fade-in runs only when the bar is
                // not visible, so a fetch started while the bar still shows does not restart the
                // animation.
                fragment.progressView.setProgress(0);
                fragment.progressView.setIndeterminate(true);
                if (fragment.progressView.getVisibility() != View.VISIBLE) {
                    fragment.progressView.setAlpha(0f);
                    fragment.progressView.setVisibility(View.VISIBLE);
                    fragment.progressView.animate().setDuration(fragment.animationDuration).alpha(1f).setListener(null).start();
                }
            }
        }

        @Override
        protected void onPostExecute(HttpRpcResponse response) {
            PlanningOverviewFragment fragment = fragmentRef.get();
            if ((fragment != null) && (fragment.isAdded())) {
                if (response != null) {
                    switch (response.getHttpCode()) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                HttpRpcResult result = response.getResult();
                                if (result.isSuccess()) {
                                    // Projects are sorted by description, which becomes the order
                                    // shown in the spinner.
                                    Collections.sort(projects, new Comparator<Project>() {
                                        @Override
                                        public int compare(Project o1, Project o2) {
                                            return o1.getDescription().compareTo(o2.getDescription());
                                        }
                                    });
                                    // Notification is paused so that clear and addAll together
                                    // cause a single notifyDataSetChanged instead of one per
                                    // change.
                                    fragment.projectsFilterAdapter.setNotifyOnChange(false);
                                    fragment.projectsFilterAdapter.clear();
                                    fragment.projectsFilterAdapter.addAll(projects);
                                    fragment.projectsFilterAdapter.notifyDataSetChanged();
                                    // Scans from the last index down to 1 for the previously
                                    // selected project id, and if none matches the loop stops at 0
                                    // and the first project is chosen. Example: with 3 projects
                                    // and a match at index 1, selected goes 2 then 1 and breaks at
                                    // 1; with no match it goes 2, 1 and ends at 0. With an empty
                                    // adapter it ends at -1, which onProjectSelected maps to
                                    // project id 0.
                                    int selected = fragment.projectsFilterAdapter.getCount();
                                    while (--selected > 0) {
                                        Project p = fragment.projectsFilterAdapter.getItem(selected);
                                        if ((p != null) && (p.getId() == fragment.selectedProjectId)) {
                                            break;
                                        }
                                    }
                                    fragment.projectsFilterView.setSelection(selected);
                                    // Called directly because setSelection may not fire
                                    // onItemSelected when the position is unchanged, which would
                                    // leave the list built from the old assignments.
                                    fragment.onProjectSelected(selected);
                                }
                            } catch (Exception e) {
                                // Parsing failures are only logged; the progress bar is still
                                // faded out below.
                                LOG.error("Error parsing response {}", response.getString(), e);
                            }
                            break;
                        // Rejected credentials: confirming the dialog clears and saves all
                        // settings and broadcasts the change, so registered receivers such as this
                        // fragment's react to the cleared settings.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            new AlertDialog.Builder(fragment.getActivity())
                                    .setMessage(R.string.error_password_changed)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Settings.getInstance().clear().save();
                                            SystemBroadcastReceiver.sendSettingsChanged();
                                        }
                                    }).create().show();
                            break;
                        default:
                            // Other codes show a dialog only when the response carries an
                            // exception; an error code without one produces only the log written
                            // in doInBackground.
                            if (response.getException() != null) {
                                String message = fragment.getActivity().getString(
                                        R.string.reassign_project_error_unknown,
                                        response.getException().getLocalizedMessage()
                                );
                                new AlertDialog.Builder(fragment.getActivity())
                                        .setMessage(message)
                                        .create()
                                        .show();
                            }
                            break;
                    }
                }

                // The bar fades out after every completed fetch whatever its outcome, and is set
                // to GONE only once the fade ends and the fragment is still added.
                fragment.progressView.animate()
                        .setDuration(fragment.animationDuration)
                        .alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                PlanningOverviewFragment fragment = fragmentRef.get();
                                if ((fragment != null) && (fragment.isAdded())) {
                                    fragment.progressView.setVisibility(View.GONE);
                                }
                            }
                        }).start();
            }
            // Lets startFetchTask start the next fetch, also when this one ended while the
            // retained fragment was not added.
            if (fragment != null) {
                fragment.clearFetchTask();
            }
        }

    }


    /**
     * Keeps its own copy of the visible subset, so the RecyclerView never reads the shared
     * assignments list that the fetch thread rewrites.
     */
    private class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<Assignment> assignments = new ArrayList<>();

        /**
         * Copies the items rather than keeping the given collection, then redraws every row.
         */
        void setAssignments(Collection<Assignment> items) {
            this.assignments.clear();
            this.assignments.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Assignment assignment = assignments.get(position);
            if (assignment != null) {
                // Any time registration record counts as checked in and an empty list as checked
                // out, the same rule reloadAssignments uses for its checked-in total.
                holder.checkedInView.setImageResource(
                        assignment.getRecords().isEmpty() ? R.drawable.ic_checked_out : R.drawable.ic_checked_in
                );
                holder.nameView.setText(assignment.getName());
            }
        }

        @Override
        public int getItemCount() {
            return this.assignments.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkedInView;
        private TextView nameView;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_planning_overview_assignment, parent, false));
            checkedInView = itemView.findViewById(R.id.checked_in);
            nameView = itemView.findViewById(R.id.name);
        }
    }

    /**
     * Non-null while a fetch is pending; set and reset only through the synchronized
     * startFetchTask and clearFetchTask.
     */
    private FetchTask fetchTask = null;
    /**
     * Full list from the last fetch, sorted by name; written on the AsyncTask thread and read on
     * the UI thread, each time under its own lock.
     */
    private final ArrayList<Assignment> assignments = new ArrayList<>();

    private int animationDuration;
    private Spinner projectsFilterView;
    private ArrayAdapter<Project> projectsFilterAdapter;
    private TextView extraPropLabel;
    private EditText extraPropFilter;
    private TextView totalPlannedView;
    private TextView totalCheckedInView;
    private ProgressBar progressView;
    private ContentAdapter assignmentsAdapter;

    /**
     * Project id the list is filtered on, 0 when nothing is selected; the retained instance keeps
     * it across configuration changes, so a refetch can reselect the same project.
     */
    private long selectedProjectId;

    /**
     * Registered only between onResume and onPause, so broadcasts that arrive while the fragment
     * is paused are not handled here.
     */
    private SystemBroadcastReceiver systemBroadcastReceiver = new SystemBroadcastReceiver() {
        @Override
        protected void onSettingsChanged() {
            // View work is posted to the UI thread; with no activity attached there is nothing to
            // update, so handling ends.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Settings.getInstance().isAuthenticated()) {
                        PlanningOverviewSettings planningOverviewSettings = (PlanningOverviewSettings) Settings.getInstance()
                                .getFeatureSettings(Feature.PLANNING_OVERVIEW);
                        // A hidden label counts as an empty label, so comparing it with the new
                        // label tells whether the filter widgets need to change at all.
                        String currentExtraPropLabel = PlanningOverviewFragment.this.extraPropLabel.getVisibility() == View.VISIBLE
                                ? PlanningOverviewFragment.this.extraPropLabel.getText().toString()
                                : "";
                        String newExtraPropLabel = "";
                        if ((planningOverviewSettings != null) && !TextUtils.isEmpty(planningOverviewSettings.getUserExtraPropertyName())) {
                            newExtraPropLabel = getString(R.string.planning_overview_extraprop_label, planningOverviewSettings.getUserExtraPropertyLabel());
                        }
                        // The widgets are toggled and the filter text cleared only when the label
                        // actually changes, so an unrelated settings change keeps what the user
                        // typed; clearing the text also triggers the watcher's delayed reload.
                        if (!newExtraPropLabel.equals(currentExtraPropLabel)) {
                            if (newExtraPropLabel.isEmpty()) {
                                PlanningOverviewFragment.this.extraPropLabel.setVisibility(View.GONE);
                                PlanningOverviewFragment.this.extraPropFilter.setVisibility(View.GONE);
                            } else {
                                PlanningOverviewFragment.this.extraPropLabel.setVisibility(View.VISIBLE);
                                PlanningOverviewFragment.this.extraPropLabel.setText(newExtraPropLabel);
                                PlanningOverviewFragment.this.extraPropFilter.setVisibility(View.VISIBLE);
                            }
                            PlanningOverviewFragment.this.extraPropFilter.setText("");
                        }
                    }
                }
            });
        }

        @Override
        protected void onSynchronize() {
            // A synchronize broadcast refetches unless a fetch is already pending, in which case
            // the request is dropped.
            startFetchTask();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that fetchTask, assignments and selectedProjectId survive rotation; views
        // are rebuilt in onCreateView, and the weak reference in FetchTask still resolves to this
        // same instance.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_planning_overview, container, false);
        PlanningOverviewSettings planningOverviewSettings = (PlanningOverviewSettings) Settings.getInstance()
                .getFeatureSettings(Feature.PLANNING_OVERVIEW);

        this.projectsFilterView = root.findViewById(R.id.project_filter);
        // Spinner items are Project objects, and the adapter shows each one through its toString.
        this.projectsFilterAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.large_spinner_item,
                android.R.id.text1
        );
        this.projectsFilterAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);
        this.projectsFilterView.setAdapter(projectsFilterAdapter);
        this.projectsFilterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Can also fire after onPostExecute sets the selection, so reloadAssignments may
                // run twice for one fetch and recompute the same result.
                PlanningOverviewFragment.this.onProjectSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore
            }
        });

        this.extraPropLabel = root.findViewById(R.id.extraprop_label);
        this.extraPropFilter = root.findViewById(R.id.extraprop_filter);
        this.extraPropFilter.addTextChangedListener(new TextWatcher() {
            // Debounce timer: a single thread that runs the delayed reload trigger for this
            // watcher.
            private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            private final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The executor thread must not touch views, so the reload is posted to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadAssignments();
                        }
                    });
                }
            };
            private ScheduledFuture<?> schedule;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each keystroke cancels the pending reload and afterTextChanged schedules a new one
            // 600 ms later, so the list reloads only after typing pauses; keys at 0, 200 and 500
            // ms give one reload near 1100 ms.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                synchronized (executor) {
                    if (schedule != null) {
                        // Passing false lets a reload trigger that has already started finish
                        // instead of interrupting it.
                        schedule.cancel(false);
                        schedule = null;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                synchronized (executor) {
                    schedule = executor.schedule(runnable, 600, TimeUnit.MILLISECONDS);
                }
            }
        });
        // The filter row appears only when the feature settings name a user extra property, and
        // its label shows the configured property label.
        if ((planningOverviewSettings != null) && !TextUtils.isEmpty(planningOverviewSettings.getUserExtraPropertyName())) {
            this.extraPropLabel.setVisibility(View.VISIBLE);
            this.extraPropLabel.setText(getString(R.string.planning_overview_extraprop_label, planningOverviewSettings.getUserExtraPropertyLabel()));
            this.extraPropFilter.setVisibility(View.VISIBLE);
        } else {
            this.extraPropLabel.setVisibility(View.GONE);
            this.extraPropFilter.setVisibility(View.GONE);
        }

        this.totalPlannedView = root.findViewById(R.id.summary_total_planned);
        this.totalCheckedInView = root.findViewById(R.id.summary_total_checked_in);

        this.progressView = root.findViewById(R.id.progress);

        RecyclerView recyclerView = root.findViewById(R.id.tasks_list);
        this.assignmentsAdapter = new ContentAdapter();
        recyclerView.setAdapter(this.assignmentsAdapter);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, before the first fetch, because onPreExecute uses it for the fade-in.
        this.animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // With the retained instance this also runs after rotation, and startFetchTask skips it
        // while the earlier fetch is still pending.
        startFetchTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        systemBroadcastReceiver.register(
                getActivity(),
                SystemBroadcastReceiver.Flag.SETTINGS_CHANGED,
                SystemBroadcastReceiver.Flag.SYNCHRONIZE
        );
    }

    @Override
    public void onPause() {
        systemBroadcastReceiver.unregister(getActivity());
        super.onPause();
    }

    /**
     * A negative position from an empty spinner, or a null item, selects project id 0, which
     * matches assignments whose projectId was absent or 0.
     */
    private void onProjectSelected(int position) {
        Project selectedProject = (position >= 0) ? this.projectsFilterAdapter.getItem(position) : null;
        this.selectedProjectId = (selectedProject != null) ? selectedProject.getId() : 0;
        reloadAssignments();
    }

    private void reloadAssignments() {
        // Trimmed text; an empty filter accepts every assignment of the project, and otherwise the
        // user extra property must contain it as a case-sensitive substring, with a null property
        // never matching. Example: filter "12" keeps "A12" and "123" but not "a-1-2".
        String filter = this.extraPropFilter.getText().toString().trim();
        int planned = 0;
        int checkedIn = 0;
        ArrayList<Assignment> selectedAssignments = new ArrayList<>();
        // The matches are collected under the lock into a separate list, so the adapter gets a
        // snapshot and the view updates run after the lock is released.
        synchronized (this.assignments) {
            for (Assignment assignment : this.assignments) {
                if (assignment.getProjectId() != this.selectedProjectId) {
                    continue;
                }
                String userExtraProp = assignment.getUserExtraProp();
                if (!filter.isEmpty() && ((userExtraProp == null) || !userExtraProp.contains(filter))) {
                    continue;
                }
                selectedAssignments.add(assignment);
                // planned counts every shown assignment; checkedIn counts those with at least one
                // time registration record.
                ++planned;
                if (!assignment.getRecords().isEmpty()) {
                    ++checkedIn;
                }
            }
        }
        this.totalPlannedView.setText(getString(R.string.planning_overview_summary_planned, planned));
        this.totalCheckedInView.setText(getString(R.string.planning_overview_summary_checked_in, checkedIn));
        this.assignmentsAdapter.setAssignments(selectedAssignments);
    }

    /**
     * Synchronized on the fragment together with clearFetchTask, so this check-and-set and the
     * reset cannot interleave; requests made while a fetch is pending are dropped, not queued.
     */
    private synchronized void startFetchTask() {
        if (this.fetchTask != null) {
            return;
        }
        this.fetchTask = new FetchTask(this);
        this.fetchTask.execute();
    }

    private synchronized void clearFetchTask() {
        this.fetchTask = null;
    }

}
