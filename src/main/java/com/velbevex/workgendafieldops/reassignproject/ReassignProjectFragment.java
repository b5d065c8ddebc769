/*
 * Shows the timeslots in progress now, filtered by a project spinner and then a workgroup spinner,
 * and opens the task reassignment screen for a tapped timeslot. FetchTask calls the
 * getReassignProjectData RPC off the UI thread and parses locations, workgroups, projects and
 * current non-draft timeslots into its own collections. In onPostExecute it swaps them into the
 * fragment and refills the project spinner. A project choice refills the workgroup spinner, and a
 * workgroup choice refills the list. Fetches start on activity creation, on a sync broadcast and
 * after the task screen returns RESULT_OK, and the fetchTask field keeps only one outstanding.
 */
package com.velbevex.workgendafieldops.reassignproject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.SystemBroadcastReceiver;
import com.velbevex.workgendafieldops.model.Location;
import com.velbevex.workgendafieldops.model.Project;
import com.velbevex.workgendafieldops.model.Workgroup;
import com.velbevex.workgendafieldops.rpc.HttpRpcRequest;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;
import com.velbevex.workgendafieldops.settings.Settings;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReassignProjectFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(ReassignProjectFragment.class);

    /**
     * Request code passed to startActivityForResult when a timeslot is tapped; onActivityResult
     * refetches only when this code comes back with RESULT_OK.
     */
    static final int REASSIGN_PROJECT_REQUEST = 100;

    /**
     * Final list whose contents onPostExecute replaces with clear and addAll; it holds only the
     * timeslots FetchTask kept, so the filters below never see draft or finished ones.
     */
    private final ArrayList<Timeslot> timeslots = new ArrayList<>();

    /**
     * Fade duration for the progress bar, read in onActivityCreated before the first fetch because
     * onPreExecute uses it.
     */
    private int animationDuration;

    private Spinner projectsFilterView;
    private ArrayAdapter<Project> projectsFilterAdapter;
    private Spinner workgroupsFilterView;
    private ArrayAdapter<Workgroup> workgroupsFilterAdapter;

    /**
     * Ids of the current spinner choices, 0 when nothing is chosen; they outlive a refetch so the
     * spinners can return to the same project and workgroup.
     */
    private long selectedProjectId;
    private long selectedWorkgroupId;

    private ProgressBar progressView;
    private ContentAdapter tasksAdapter;

    /**
     * Non-null from startFetchTask until the task's onPostExecute calls clearFetchTask, which
     * keeps a second fetch from starting while one is outstanding.
     */
    private FetchTask fetchTask = null;

    /**
     * Keyed by each object's own id and replaced as whole maps after a successful fetch; the row
     * click handler reads them to build the task screen's extras.
     */
    private HashMap<Long, Location> locations = new HashMap<>();
    private HashMap<Long, Workgroup> workgroups = new HashMap<>();
    private HashMap<Long, Project> projects = new HashMap<>();

    /**
     * Returns the workgroups with at least one timeslot in the selected project, each once, in the
     * TreeSet's natural Workgroup order. The ids set skips repeat lookups, and a workgroup id with
     * no map entry is dropped. Example: timeslots in project 7 with workgroups 3, 5 and 3 give
     * workgroups 3 and 5.
     */
    private Collection<Workgroup> getFilteredWorkgroups() {
        HashSet<Long> ids = new HashSet<>();
        TreeSet<Workgroup> filtered = new TreeSet<>();
        for (Timeslot timeslot : timeslots) {
            if (timeslot.getProjectId() == selectedProjectId && !ids.contains(timeslot.getWorkgroupId())) {
                ids.add(timeslot.getWorkgroupId());
                Workgroup workgroup = workgroups.get(timeslot.getWorkgroupId());
                if (workgroup != null) {
                    filtered.add(workgroup);
                }
            }
        }
        return filtered;
    }

    /**
     * Returns the timeslots matching both selected ids, sorted by start time, then end time, then
     * id, so equal times still get a fixed order.
     */
    private Collection<Timeslot> getFilteredTimeslots() {
        ArrayList<Timeslot> filtered = new ArrayList<>();
        for (Timeslot timeslot : timeslots) {
            if (timeslot.getProjectId() == selectedProjectId && timeslot.getWorkgroupId() == selectedWorkgroupId) {
                filtered.add(timeslot);
            }
        }

        Collections.sort(filtered, new Comparator<Timeslot>() {
            @Override
            public int compare(Timeslot lhs, Timeslot rhs) {
                long delta = lhs.getStartTime() - rhs.getStartTime();
                if (delta == 0) {
                    delta = lhs.getEndTime() - rhs.getEndTime();
                }
                if (delta == 0) {
                    delta = lhs.getId() - rhs.getId();
                }

                // Reduces the long difference to its sign instead of casting it: a difference of
                // 4294967296 ms cast to int would become 0 and call two different times equal.
                return delta < 0 ? -1 : (delta > 0 ? 1 : 0);
            }
        });

        return filtered;
    }

    /**
     * Refetches on a SYNCHRONIZE broadcast; the getActivity check covers the retained instance
     * while it is detached. It is registered only between onResume and onPause.
     */
    private SystemBroadcastReceiver systemBroadcastReceiver = new SystemBroadcastReceiver() {
        @Override
        protected void onSynchronize() {
            if (getActivity() != null) {
                startFetchTask();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its data, selections and outstanding FetchTask, across
        // configuration changes; the task reaches the fragment only through a weak reference.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reassign_project, container, false);

        projectsFilterView = view.findViewById(R.id.project_filter);
        projectsFilterAdapter = new ArrayAdapter<Project>(getActivity(), R.layout.large_spinner_item, android.R.id.text1);
        projectsFilterAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);
        projectsFilterView.setAdapter(projectsFilterAdapter);
        // Every spinner selection, including one made by setSelection, goes to onProjectSelected,
        // which refills the workgroup spinner and then the list.
        projectsFilterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onProjectSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        workgroupsFilterView = view.findViewById(R.id.workgroup_filter);
        workgroupsFilterAdapter = new ArrayAdapter<>(getActivity(), R.layout.large_spinner_item, android.R.id.text1);
        workgroupsFilterAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);
        workgroupsFilterView.setAdapter(workgroupsFilterAdapter);
        workgroupsFilterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onWorkgroupSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        progressView = view.findViewById(R.id.progress);

        RecyclerView list = view.findViewById(R.id.tasks_list);
        tasksAdapter = new ContentAdapter();
        list.setAdapter(tasksAdapter);
        list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), layoutManager.getOrientation()));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be read before startFetchTask, because AsyncTask.execute runs onPreExecute at once
        // on this thread and that step uses the duration.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // After a configuration change this runs again on the retained instance; startFetchTask
        // does nothing if the earlier fetch is still outstanding.
        startFetchTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        systemBroadcastReceiver.register(getActivity(), SystemBroadcastReceiver.Flag.SYNCHRONIZE);
    }

    @Override
    public void onPause() {
        systemBroadcastReceiver.unregister(getActivity());

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the task screen reloads the data; any other result leaves the list
        // as it is.
        if (requestCode == REASSIGN_PROJECT_REQUEST && resultCode == Activity.RESULT_OK) {
            startFetchTask();
        }
    }

    /**
     * Rebuilds the workgroup spinner for the chosen project, then the list. A negative position,
     * as onPostExecute passes when no project is listed, sets selectedProjectId to 0.
     */
    private void onProjectSelected(int position) {
        Project project = position >= 0 ? projectsFilterAdapter.getItem(position) : null;
        selectedProjectId = project != null ?  project.getId() : 0;
        // Notification is off during clear and addAll so the spinner sees a single change, sent
        // explicitly after the refill.
        workgroupsFilterAdapter.setNotifyOnChange(false);
        workgroupsFilterAdapter.clear();
        workgroupsFilterAdapter.addAll(getFilteredWorkgroups());
        workgroupsFilterAdapter.notifyDataSetChanged();

        // Keep the previously selected workgroup if still present, otherwise fall back to the first one
        int index = workgroupsFilterAdapter.getCount();
        // Counts down from the last item and stops above 0, so position 0 is never tested and is
        // the fallback; an empty adapter ends at -1. Example: with 3 workgroups and the previous
        // one at position 2 the loop stops at 2, and with no match it ends at 0.
        while (--index > 0) {
            Workgroup workgroup = workgroupsFilterAdapter.getItem(index);
            if (workgroup != null && workgroup.getId() == selectedWorkgroupId) {
                break;
            }
        }

        // The index check covers the empty adapter, where getItem(-1) would throw; the selected id
        // then becomes 0.
        Workgroup selectedWorkgroup = index >= 0 ? workgroupsFilterAdapter.getItem(index) : null;
        selectedWorkgroupId = selectedWorkgroup != null ?  selectedWorkgroup.getId() : 0;
        // setSelection may fire onWorkgroupSelected later, but not when the position stays the
        // same, so the list is refreshed directly below in every case.
        workgroupsFilterView.setSelection(index);

        tasksAdapter.setTimeslots(getFilteredTimeslots());
    }

    /**
     * Refreshes the list for the chosen workgroup within the project already selected.
     */
    private void onWorkgroupSelected(int position) {
        Workgroup workgroup = workgroupsFilterAdapter.getItem(position);
        selectedWorkgroupId = workgroup != null ? workgroup.getId() : 0;
        tasksAdapter.setTimeslots(getFilteredTimeslots());
    }

    /**
     * Synchronized with clearFetchTask so testing and setting fetchTask cannot interleave with
     * clearing it.
     */
    private synchronized void startFetchTask() {
        if (fetchTask == null) {
            fetchTask = new FetchTask(this);
            fetchTask.execute();
        }
    }

    private synchronized void clearFetchTask() {
        fetchTask = null;
    }

    /**
     * Static and holding only a WeakReference, so the background work does not keep a detached
     * fragment alive; each UI step first checks that the fragment still exists and is added.
     */
    private static class FetchTask extends AsyncTask<Void, Void, HttpRpcResponse> {

        private WeakReference<ReassignProjectFragment> fragmentRef;

        /**
         * Parsed off the UI thread, fresh for each fetch, and handed to the fragment in
         * onPostExecute: the UI thread reads the fragment's own while a fetch runs.
         */
        private HashMap<Long, Location> locations = new HashMap<>();
        private HashMap<Long, Workgroup> workgroups = new HashMap<>();
        private HashMap<Long, Project> projects = new HashMap<>();
        private ArrayList<Timeslot> timeslots = new ArrayList<>();

        FetchTask(ReassignProjectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected HttpRpcResponse doInBackground(Void... params) {
            try {
                // Builds and performs the RPC synchronously on this background thread; any
                // exception from it or from the parsing is caught at the end.
                HttpRpcResponse response = new HttpRpcRequest.Builder()
                        .setModule(R.string.rpc_module_operators)
                        .setMethod("getReassignProjectData")
                        .build()
                        .getResponse();

                // A non-200 reply is only logged here; onPostExecute decides what to show from the
                // same response.
                if (response.getHttpCode() != HttpURLConnection.HTTP_OK) {
                    LOG.error("Error retrieving the data for reassign project {}", response);
                } else {
                    HttpRpcResult result = response.getResult();
                    // When the result reports failure nothing is parsed, and onPostExecute leaves
                    // the fragment's data untouched.
                    if (result.isSuccess()) {
                        JSONObject resultObject = result.getResultObject();
                        // Map keys come from the parsed objects' ids; the JSON keys are ignored.
                        JSONObject locationsObject = resultObject.getJSONObject("locations");
                        Iterator<String> locationIds = locationsObject.keys();
                        while (locationIds.hasNext()) {
                            String locationId = locationIds.next();
                            Location location = new Location();
                            location.fromJSON(locationsObject.getJSONObject(locationId));
                            // A repeated id overwrites the earlier entry, in this map and in the
                            // three below.
                            locations.put(location.getId(), location);
                        }

                        JSONObject workgroupsObject = resultObject.getJSONObject("workgroups");
                        Iterator<String> workgroupIds = workgroupsObject.keys();
                        while (workgroupIds.hasNext()) {
                            String workgroupId = workgroupIds.next();
                            Workgroup workgroup = new Workgroup();
                            workgroup.fromJSON(workgroupsObject.getJSONObject(workgroupId));
                            workgroups.put(workgroup.getId(), workgroup);
                        }

                        JSONObject projectsObject = resultObject.getJSONObject("projects");
                        Iterator<String> projectIds = projectsObject.keys();
                        while (projectIds.hasNext()) {
                            String projectId = projectIds.next();
                            Project project = new Project();
                            project.fromJSON(projectsObject.getJSONObject(projectId));
                            projects.put(project.getId(), project);
                        }

                        JSONObject timeslotsObject = resultObject.getJSONObject("timeslots");
                        // Read once so every timeslot is compared with the same instant.
                        long now = System.currentTimeMillis();
                        Iterator<String> timeslotIds = timeslotsObject.keys();
                        while (timeslotIds.hasNext()) {
                            String timeslotId = timeslotIds.next();
                            Timeslot timeslot = new Timeslot();
                            timeslot.fromJSON(timeslotsObject.getJSONObject(timeslotId));
                            // Only non-draft timeslots that are currently in progress
                            if (!timeslot.isDraft() && timeslot.getStartTime() < now && timeslot.getEndTime() > now) {
                                // Both bounds are strict, so a timeslot starting or ending exactly
                                // at now is left out; kept timeslots are not deduplicated by id.
                                timeslots.add(timeslot);
                            }
                        }
                    }
                }
                return response;
            } catch (Exception e) {
                LOG.error("Error fetching the data for reassign project", e);
                // Wraps any failure, network or JSON, in a response carrying the exception;
                // onPostExecute shows its message when that response reaches the default branch.
                return new HttpRpcResponse(e);
            }
        }

        /**
         * Runs on the UI thread inside execute, before doInBackground starts.
         */
        @Override
        protected void onPreExecute() {
            ReassignProjectFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.progressView.setProgress(0);
                fragment.progressView.setIndeterminate(true);

                // Fades in only when the bar is hidden, so a fetch started while it is still shown
                // does not restart the fade.
                if (fragment.progressView.getVisibility() != View.VISIBLE) {
                    fragment.progressView.setAlpha(0.0f);
                    fragment.progressView.setVisibility(View.VISIBLE);
                    // setListener(null) removes the listener left by the last fade-out, which
                    // would otherwise set the bar GONE when this fade-in ends.
                    fragment.progressView.animate()
                            .setDuration(fragment.animationDuration)
                            .alpha(1.0f)
                            .setListener(null)
                            .start();
                }
            }
        }

        @Override
        protected void onPostExecute(HttpRpcResponse response) {
            ReassignProjectFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                if (response != null) {
                    switch (response.getHttpCode()) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                if (response.getResult().isSuccess()) {
                                    // The task's maps replace the fragment's here on the UI
                                    // thread; the timeslots are instead copied into the fragment's
                                    // final list.
                                    fragment.locations = locations;
                                    fragment.workgroups = workgroups;
                                    fragment.projects = projects;
                                    fragment.timeslots.clear();
                                    fragment.timeslots.addAll(timeslots);

                                    // Collects each project with at least one kept timeslot, once,
                                    // in first-seen order, then sorts them by description using
                                    // case-sensitive String ordering.
                                    HashSet<Long> projectIds = new HashSet<>();
                                    ArrayList<Project> projects = new ArrayList<>();
                                    for (Timeslot timeslot : fragment.timeslots) {
                                        long projectId = timeslot.getProjectId();
                                        if (!projectIds.contains(projectId)) {
                                            projectIds.add(projectId);
                                            projects.add(fragment.projects.get(projectId));
                                        }
                                    }

                                    Collections.sort(projects, new Comparator<Project>() {
                                        @Override
                                        public int compare(Project lhs, Project rhs) {
                                            return lhs.getDescription().compareTo(rhs.getDescription());
                                        }
                                    });

                                    // Same single-notification refill as the workgroup spinner in
                                    // onProjectSelected.
                                    fragment.projectsFilterAdapter.setNotifyOnChange(false);
                                    fragment.projectsFilterAdapter.clear();
                                    fragment.projectsFilterAdapter.addAll(projects);
                                    fragment.projectsFilterAdapter.notifyDataSetChanged();
                                    // Same countdown as in onProjectSelected: the previous
                                    // project's position if it is still listed, else 0, or -1 when
                                    // no timeslot is in progress.
                                    int index = fragment.projectsFilterAdapter.getCount();
                                    while (--index > 0) {
                                        Project project = fragment.projectsFilterAdapter.getItem(index);
                                        if (project != null && project.getId() == fragment.selectedProjectId) {
                                            break;
                                        }
                                    }
                                    fragment.projectsFilterView.setSelection(index);
                                    // Called directly because setSelection may not fire the
                                    // listener when the position is unchanged; it rebuilds the
                                    // workgroups and the list from the new data.
                                    fragment.onProjectSelected(index);
                                }
                            } catch (Exception e) {
                                // An exception while applying the result is only logged, with the
                                // raw response text, and no dialog is shown.
                                LOG.error("Error parsing response {}", response.getString(), e);
                            }
                            break;
                        // On 401 or 403 a dialog shows error_password_changed; its OK button
                        // clears and saves the settings and broadcasts that they changed.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            new AlertDialog.Builder(fragment.getActivity())
                                    .setMessage(R.string.error_password_changed)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Settings.getInstance().clear().save();
                                            SystemBroadcastReceiver.sendSettingsChanged();
                                        }
                                    })
                                    .create()
                                    .show();
                            break;
                        default:
                            // Other codes show a dialog only when the response carries an
                            // exception, such as one built in the catch of doInBackground; a plain
                            // non-200 reply was only logged there.
                            if (response.getException() != null) {
                                String message = fragment.getActivity().getString(R.string.reassign_project_error_unknown,
                                        response.getException().getLocalizedMessage());
                                new AlertDialog.Builder(fragment.getActivity())
                                        .setMessage(message)
                                        .create()
                                        .show();
                            }
                    }
                }

                // The bar fades out after every result, successful or not.
                fragment.progressView.animate()
                        .setDuration(fragment.animationDuration)
                        .alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The fragment is looked up again because it may have been
                                // detached while the fade ran.
                                ReassignProjectFragment fragment = fragmentRef.get();
                                if (fragment != null && fragment.isAdded()) {
                                    fragment.progressView.setVisibility(View.GONE);
                                }
                            }
                        })
                        .start();
            }

            // Done last so that a new fetch can start only after this result has been applied,
            // also when the retained fragment was not added.
            if (fragment != null) {
                fragment.clearFetchTask();
            }
        }
    }

    /**
     * Inner class, so binding can use the fragment's getActivity for strings and plurals.
     */
    private class ContentAdapter extends RecyclerView.Adapter<ViewHolder> {

        private ArrayList<Timeslot> timeslots = new ArrayList<>();

        /**
         * Copies into a new list so later changes to the passed collection do not reach the
         * adapter, then redraws every row.
         */
        void setTimeslots(Collection<Timeslot> timeslots) {
            this.timeslots = new ArrayList<>(timeslots);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Timeslot timeslot = timeslots.get(position);
            // Stored so the row's click handler knows which timeslot the row shows.
            holder.timeslot = timeslot;
            if (timeslot != null) {
                holder.dateView.setText(getActivity().getString(R.string.reassign_project_task_date, timeslot.getStartTime()));
                holder.timeView.setText(getActivity().getString(R.string.reassign_project_task_time, timeslot.getStartTime(), timeslot.getEndTime()));
                int employeesCount = timeslot.getAssignments().size();
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                holder.assignmentsView.setText(getActivity().getResources().getQuantityString(R.plurals.reassign_project_task_employees_count, employeesCount, employeesCount));
                holder.descriptionView.setText(timeslot.getTaskDescription());
                // Hidden when the description is null or empty, so the row takes no space for it.
                holder.descriptionView.setVisibility(!TextUtils.isEmpty(timeslot.getTaskDescription()) ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return timeslots.size();
        }
    }

    /**
     * Inner class: the click handler reads the fragment's maps when the row is tapped, so it uses
     * the data of the latest applied fetch.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private Timeslot timeslot;

        private TextView dateView;
        private TextView timeView;
        private TextView assignmentsView;
        private TextView descriptionView;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_reassign_project_task, parent, false));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timeslot != null) {
                        try {
                            // The task screen gets the projects usable at the location of the
                            // timeslot's workgroup: those visible there, plus shared projects at
                            // locations that list this location among their fallbacks. Example:
                            // the workgroup is at location 4 and location 9 has fallbacks {4}, so
                            // a shared project at location 9 is offered.
                            long locationId = workgroups.get(timeslot.getWorkgroupId()).getLocationId();
                            HashSet<Long> fallbackIds = new HashSet<>();
                            for (Location location : locations.values()) {
                                if (location.getFallbackIds().contains(locationId)) {
                                    fallbackIds.add(location.getId());
                                }
                            }

                            ArrayList<Project> availableProjects = new ArrayList<>();
                            for (Project project : projects.values()) {
                                if (project.isVisible(locationId)) {
                                    availableProjects.add(project);
                                } else if (project.isSharedAcrossFallbackLocations() && fallbackIds.contains(project.getLocationId())) {
                                    availableProjects.add(project);
                                }
                            }

                            Location location = locations.get(locationId);

                            // All data travels as JSON strings, and taskGranularity comes from the
                            // workgroup's location; the outcome returns through onActivityResult
                            // with REASSIGN_PROJECT_REQUEST.
                            startActivityForResult(new Intent(getActivity(), ReassignProjectTaskActivity.class)
                                    .putExtra("locations", JSONUtils.toJSON(locations.values()).toString())
                                    .putExtra("projects", JSONUtils.toJSON(availableProjects).toString())
                                    .putExtra("workgroups", JSONUtils.toJSON(workgroups.values()).toString())
                                    .putExtra("taskGranularity", location.getTaskGranularity())
                                    .putExtra("timeslot", timeslot.toJSON().toString()), REASSIGN_PROJECT_REQUEST);
                        } catch (JSONException e) {
                            // A serialization failure is logged and no screen is opened.
                            LOG.error("Error serializing the task", e);
                        }
                    }
                }
            });

            // Each icon is loaded as a VectorDrawableCompat and set as the left compound drawable
            // of its text view at its intrinsic size.
            VectorDrawableCompat dateIcon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_date_range, null);
            dateView = itemView.findViewById(R.id.date);
            dateView.setCompoundDrawablesWithIntrinsicBounds(dateIcon, null, null, null);

            VectorDrawableCompat timeIcon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_access_time, null);
            timeView = itemView.findViewById(R.id.time);
            timeView.setCompoundDrawablesWithIntrinsicBounds(timeIcon, null, null, null);

            descriptionView = itemView.findViewById(R.id.description);

            assignmentsView = itemView.findViewById(R.id.assignments);
        }
    }
}
