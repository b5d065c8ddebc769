/*
 * Shows a per-project list of planned assignments with a check-in mark and totals, and lets the
 * user open an equipment assignment screen for one of them. A background FetchTask loads projects,
 * equipment and assignments from the RPC module and rebuilds the fragment's shared map, per-user
 * lists and assignment list under locks. It then fills the project spinner on the UI thread.
 * Selecting a project or typing in the extra-property filter calls reloadAssignments, which
 * filters the cached assignments into the adapter and recounts the totals. Results returned from
 * AssignEquipmentActivity patch the equipment maps in place, and settings or synchronize
 * broadcasts received while resumed adjust the filter or start a new fetch.
 */
package com.velbevex.workgendafieldops.assignequipment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.velbevex.workgendafieldops.settings.AssignEquipmentSettings;
import com.velbevex.workgendafieldops.settings.Feature;
import com.velbevex.workgendafieldops.settings.Settings;
import com.velbevex.workgendafieldops.utils.CompareUtils;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterFragment extends Fragment
{
    private static final Logger LOG = LoggerFactory.getLogger(RegisterFragment.class);

    /**
     * Request code passed to startActivityForResult in onRegister and matched in onActivityResult;
     * results with any other code are ignored there.
     */
    static final int REGISTER_REQUEST = 100;

    /**
     * The fetch currently running, or null; it is set and cleared only through the synchronized
     * startFetchTask and clearFetchTask, so a new fetch starts only after the previous one has
     * finished.
     */
    private FetchTask fetchTask = null;
    private ProgressBar progressView;
    /**
     * Fade duration for the progress bar, read in onActivityCreated before the first fetch starts
     * so onPreExecute already has it.
     */
    private int animationDuration;

    private Spinner projectsFilterView;
    private ArrayAdapter<Project> projectsFilterAdapter;
    private EditText extraPropFilter;
    private TextView extraPropLabel;
    private TextView totalPlannedView;
    private TextView totalCheckedInView;
    /**
     * Id of the project shown; 0 when no project is selected, which then matches only assignments
     * whose project id is 0.
     */
    private long selectedProjectId;

    private ContentAdapter assignmentsAdapter;

    /**
     * All assignments from the last fetch, sorted by name; guarded by its own monitor because the
     * fetch thread writes it while the UI thread reads it.
     */
    private final ArrayList<Assignment> assignments = new ArrayList<>();
    /**
     * Equipment by id. Its monitor also guards equipmentAssignments, so the two are always changed
     * together.
     */
    private final HashMap<Long, Equipment> equipments = new HashMap<>();
    /**
     * Username to the equipment currently assigned to that user; a username is a key only while
     * its list is non-empty, and having a key is what marks that user's assignment as checked in.
     */
    private HashMap<String, ArrayList<Equipment>> equipmentAssignments = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so the cached data and a running
        // FetchTask, which refers back to the fragment, survive an activity restart.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_planning_overview, container, false);
        // May be null, in which case the extra-property filter is hidden below.
        final AssignEquipmentSettings settings = (AssignEquipmentSettings)Settings.getInstance().getFeatureSettings(Feature.ASSIGN_EQUIPMENT);

        projectsFilterView = view.findViewById(R.id.project_filter);
        projectsFilterAdapter = new ArrayAdapter<>(getActivity(), R.layout.large_spinner_item, android.R.id.text1);
        projectsFilterAdapter.setDropDownViewResource(R.layout.large_spinner_dropdown_item);
        projectsFilterView.setAdapter(projectsFilterAdapter);
        // Selecting a spinner entry changes selectedProjectId and reloads the list.
        projectsFilterView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                onProjectSelected(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        extraPropLabel = view.findViewById(R.id.extraprop_label);
        extraPropFilter = view.findViewById(R.id.extraprop_filter);
        // Debounces the filter: each edit cancels the pending reload and schedules a new one 600
        // ms after the last change. Typing three characters 200 ms apart thus gives one reload,
        // 600 ms after the third.
        extraPropFilter.addTextChangedListener(new TextWatcher()
        {
            // One scheduler thread per watcher; its object also serves as the lock around
            // schedule, which the two callbacks below read and write.
            private final ScheduledExecutorService executor =  Executors.newSingleThreadScheduledExecutor();
            private ScheduledFuture<?> schedule;
            // Runs on the scheduler thread, so it posts the reload to the UI thread; it does
            // nothing when the fragment is no longer attached to an activity.
            private final Runnable runnable = new Runnable() { @Override public void run()
            {
                FragmentActivity activity = getActivity();
                if (activity == null)
                {
                    return;
                }
                activity.runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        reloadAssignments();
                    }
                });
            } };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                synchronized(executor)
                {
                    if (schedule != null)
                    {
                        // Passing false lets a reload that has already started finish instead of
                        // interrupting it.
                        schedule.cancel(false);
                        schedule = null;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                synchronized(executor)
                {
                    // By now onTextChanged has cancelled the earlier schedule for this edit, so
                    // only the latest reload stays pending.
                    schedule = executor.schedule(runnable, 600, TimeUnit.MILLISECONDS);
                }
            }
        });

        // The filter is shown only when the feature settings name a user extra property; the label
        // text is built from that property's display label.
        if (settings != null && !TextUtils.isEmpty(settings.getUserExtraPropertyName()))
        {
            extraPropLabel.setVisibility(View.VISIBLE);
            extraPropLabel.setText(getString(R.string.planning_overview_extraprop_label, settings.getUserExtraPropertyLabel()));
            extraPropFilter.setVisibility(View.VISIBLE);
        }
        else
        {
            extraPropLabel.setVisibility(View.GONE);
            extraPropFilter.setVisibility(View.GONE);
        }

        totalPlannedView = view.findViewById(R.id.summary_total_planned);
        totalCheckedInView = view.findViewById(R.id.summary_total_checked_in);

        progressView = view.findViewById(R.id.progress);

        RecyclerView tasksView = view.findViewById(R.id.tasks_list);
        assignmentsAdapter = new ContentAdapter();
        tasksView.setAdapter(assignmentsAdapter);
        tasksView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        tasksView.setLayoutManager(linearLayoutManager);
        tasksView.addItemDecoration(new DividerItemDecoration(tasksView.getContext(), linearLayoutManager.getOrientation()));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // First fetch; because the instance is retained, a later onActivityCreated after a
        // recreation starts another only if none is running.
        startFetchTask();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Listens only while resumed: settings changes refresh the filter row and synchronize
        // requests trigger a new fetch.
        systemBroadcastReceiver.register(getActivity(),
                SystemBroadcastReceiver.Flag.SETTINGS_CHANGED,
                SystemBroadcastReceiver.Flag.SYNCHRONIZE);
    }

    @Override
    public void onPause()
    {
        systemBroadcastReceiver.unregister(getActivity());

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The activity returns a JSON array of the changed equipment under "result".
        if (requestCode == REGISTER_REQUEST && resultCode == Activity.RESULT_OK)
        {
            try
            {
                // Each returned item replaces the cached one with the same id, is removed from its
                // previous user's list, dropping that user's key when the list empties, and is
                // added to the list of its current user, if any. Example: equipment 7 moving from
                // user a to user b leaves a with no key if 7 was a's only item, and makes b
                // checked in.
                synchronized(equipments)
                {
                    for (Equipment equipment : JSONUtils.fromJSON(new JSONArray(data.getStringExtra("result")), Equipment.class))
                    {
                        // put returns the entry it replaces, which tells which user's list must
                        // lose it.
                        Equipment previous = equipments.put(equipment.getId(), equipment);
                        String previousUsername = (previous != null ? previous.getUsername() : null);
                        if (previousUsername != null)
                        {
                            ArrayList<Equipment> userEquipments = equipmentAssignments.get(previousUsername);
                            userEquipments.remove(previous);
                            if (userEquipments.isEmpty())
                            {
                                equipmentAssignments.remove(previousUsername);
                            }
                        }
                        String username = equipment.getUsername();
                        if (username != null)
                        {
                            ArrayList<Equipment> userEquipments = equipmentAssignments.get(username);
                            if (userEquipments == null)
                            {
                                userEquipments = new ArrayList<>();
                                equipmentAssignments.put(username, userEquipments);
                            }
                            userEquipments.add(equipment);
                        }
                    }
                }
                // Recounts and redraws with the patched data without going back to the server.
                reloadAssignments();
            }
            catch(Exception e)
            {
                // Any failure while parsing or patching falls back to a full fetch.
                startFetchTask();
            }
        }
    }

    private void onProjectSelected(int position)
    {
        // A negative position, as passed when the spinner has no items, leaves no project and sets
        // selectedProjectId to 0.
        Project project = null;
        if (position >= 0)
        {
            project = projectsFilterAdapter.getItem(position);
        }
        selectedProjectId = (project != null ? project.getId() : 0);
        reloadAssignments();
    }

    private void reloadAssignments()
    {
        int totalPlanned = 0;
        int totalCheckedIn = 0;
        // Trimmed text of the filter; an empty filter matches every assignment of the project.
        final String extraProperty = extraPropFilter.getText().toString().trim();

        final ArrayList<Assignment> merged = new ArrayList<>();
        // Both locks are held so the counts and the check-in test see the same state of the data
        // that the fetch thread and onActivityResult write.
        synchronized(equipments)
        {
            synchronized(assignments)
            {
                for (Assignment assignment : assignments)
                {
                    if (assignment.getProjectId() == selectedProjectId)
                    {
                        String userExtraProp = assignment.getUserExtraProp();
                        // Matching is a case-sensitive substring test, and an assignment with no
                        // extra property matches only an empty filter.
                        if (extraProperty.isEmpty() || (userExtraProp != null && userExtraProp.contains(extraProperty)))
                        {
                            totalPlanned++;
                            merged.add(assignment);
                            // An assignment counts as checked in when its user holds any
                            // equipment. For three matching assignments where two of the users
                            // hold equipment, the totals read 3 planned and 2 checked in.
                            if (equipmentAssignments.containsKey(assignment.getUsername()))
                            {
                                totalCheckedIn++;
                            }
                        }
                    }
                }
            }
        }

        totalPlannedView.setText(getString(R.string.planning_overview_summary_planned, totalPlanned));
        totalCheckedInView.setText(getString(R.string.planning_overview_summary_checked_in, totalCheckedIn));
        // Hands the adapter a fresh list, which the adapter copies into its own.
        assignmentsAdapter.setAssignments(merged);
    }

    private void onRegister(Assignment assignment)
    {
        if (assignment != null)
        {
            try
            {
                // Searches the spinner from the last entry down for the selected project. The loop
                // stops at index 1, so when nothing matches the index ends at 0 and the first
                // project is sent. With an empty spinner it ends at -1 and no project extra is
                // added.
                int selectedProject = projectsFilterAdapter.getCount();
                while(--selectedProject > 0)
                {
                    Project project = projectsFilterAdapter.getItem(selectedProject);
                    if (project != null && project.getId() == selectedProjectId)
                    {
                        break;
                    }
                }

                // Only equipment of the assignment's workgroup is offered, matched either by id or
                // by name through CompareUtils.compare.
                ArrayList<Equipment> equipments = new ArrayList<>();
                synchronized(this.equipments)
                {
                    for (Equipment equipment : this.equipments.values())
                    {
                        if (equipment.getWorkgroupId() == assignment.getWorkgroupId() ||
                            CompareUtils.compare(equipment.getWorkgroupName(), assignment.getWorkgroupName()) == 0)
                        {
                            equipments.add(equipment);
                        }
                    }
                }

                FragmentActivity activity = getActivity();
                // Assignment, candidate equipment and project travel as JSON strings; the outcome
                // comes back through onActivityResult.
                Intent intent = new Intent(activity, AssignEquipmentActivity.class)
                    .putExtra("assignment", assignment.toJSON().toString())
                    .putExtra("equipments", JSONUtils.toJSON(equipments).toString());
                if (selectedProject >= 0)
                {
                    intent.putExtra("project", projectsFilterAdapter.getItem(selectedProject).toJSON().toString());
                }

                startActivityForResult(intent, REGISTER_REQUEST);
            }
            catch(Exception e)
            {
                LOG.error("Error starting the Register/Deregister activity", e);
            }
        }
    }

    private SystemBroadcastReceiver systemBroadcastReceiver = new SystemBroadcastReceiver()
    {
        @Override
        protected void onSettingsChanged()
        {
            final FragmentActivity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Nothing changes while signed out, so after the 401/403 dialog clears the
                        // settings this branch is skipped.
                        if (Settings.getInstance().isAuthenticated())
                        {
                            AssignEquipmentSettings settings = (AssignEquipmentSettings)Settings.getInstance().getFeatureSettings(Feature.ASSIGN_EQUIPMENT);

                            // A hidden label counts as an empty label, so the comparison below
                            // tells whether the filter row must appear, disappear or be
                            // relabelled.
                            String currentExtraPropLabel = (extraPropLabel.getVisibility() == View.VISIBLE ? extraPropLabel.getText().toString() : "");
                            String newExtraPropLabel = "";
                            if (settings != null && !TextUtils.isEmpty(settings.getUserExtraPropertyName()))
                            {
                                newExtraPropLabel = getString(R.string.planning_overview_extraprop_label, settings.getUserExtraPropertyLabel());
                            }
                            if (!newExtraPropLabel.equals(currentExtraPropLabel))
                            {
                                if (newExtraPropLabel.isEmpty())
                                {
                                    RegisterFragment.this.extraPropLabel.setVisibility(View.GONE);
                                    RegisterFragment.this.extraPropFilter.setVisibility(View.GONE);
                                }
                                else
                                {
                                    RegisterFragment.this.extraPropLabel.setVisibility(View.VISIBLE);
                                    RegisterFragment.this.extraPropLabel.setText(newExtraPropLabel);
                                    RegisterFragment.this.extraPropFilter.setVisibility(View.VISIBLE);
                                }
                                // Clearing the filter goes through the TextWatcher, so the list
                                // reloads 600 ms later without a filter.
                                RegisterFragment.this.extraPropFilter.setText("");
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onSynchronize()
        {
            // Has no effect while a fetch is still running.
            startFetchTask();
        }
    };

    /**
     * Synchronized with clearFetchTask so the null check and the set cannot interleave with the
     * clear made from onPostExecute.
     */
    private synchronized void startFetchTask()
    {
        if (fetchTask == null)
        {
            fetchTask = new FetchTask(this);
            fetchTask.execute();
        }
    }

    private synchronized void clearFetchTask()
    {
        fetchTask = null;
    }

    /**
     * Holds the fragment only weakly, so a pending request does not keep a destroyed fragment
     * alive, and each step rechecks that the fragment is still added. Projects are collected into
     * the task's own list and handed to the spinner only in onPostExecute.
     */
    private static class FetchTask extends AsyncTask<Void, Void, HttpRpcResponse>
    {
        private WeakReference<RegisterFragment> fragmentRef;
        private ArrayList<Project> projects = new ArrayList<>();

        FetchTask(RegisterFragment fragment)
        {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        // performing background operation: fetch the data off the UI thread
        protected HttpRpcResponse doInBackground(Void... args)
        {
            HttpRpcResponse response;
            try
            {
                response = new HttpRpcRequest.Builder()
                    .setModule(R.string.rpc_module_operators)
                    .setMethod("getAssignEquipmentData")
                    .build().getResponse();
                // Only an HTTP 200 with a successful result replaces the cached data; any other
                // outcome leaves the previous data in place.
                if (response.getHttpCode() == HttpURLConnection.HTTP_OK)
                {
                    HttpRpcResult result = response.getResult();
                    if (result.isSuccess())
                    {
                        JSONObject resultObject = result.getResultObject();

                        // Projects arrive as an object keyed by id whose key order is not defined,
                        // hence the sort by description in onPostExecute.
                        JSONObject jsonProjects = resultObject.getJSONObject("projects");
                        Iterator<String> projectIds = jsonProjects.keys();
                        while(projectIds.hasNext())
                        {
                            Project project = new Project();
                            project.fromJSON(jsonProjects.getJSONObject(projectIds.next()));
                            projects.add(project);
                        }

                        // Both arrays are read before the fragment is touched, so a missing key
                        // throws before any cached data is cleared.
                        JSONArray jsonEquipments = resultObject.getJSONArray("equipments");
                        JSONArray jsonAssignments = resultObject.getJSONArray("assignments");

                        RegisterFragment fragment = fragmentRef.get();
                        // If the fragment is gone, the equipment and assignments are dropped,
                        // while the projects still reach onPostExecute, which checks the fragment
                        // again.
                        if (fragment != null && fragment.isAdded())
                        {
                            // The equipment map and the per-user lists are rebuilt together under
                            // one lock, which the UI thread takes to read or change them, so the
                            // two stay consistent.
                            synchronized(fragment.equipments)
                            {
                                fragment.equipmentAssignments.clear();
                                fragment.equipments.clear();
                                for (int i = 0, size = jsonEquipments.length(); i < size; i++)
                                {
                                    Equipment equipment = new Equipment();
                                    equipment.fromJSON(jsonEquipments.getJSONObject(i));
                                    fragment.equipments.put(equipment.getId(), equipment);
                                    String username = equipment.getUsername();
                                    if (username != null)
                                    {
                                        ArrayList<Equipment> equipments = fragment.equipmentAssignments.get(username);
                                        if (equipments == null)
                                        {
                                            equipments = new ArrayList<>();
                                            fragment.equipmentAssignments.put(username, equipments);
                                        }
                                        equipments.add(equipment);
                                    }
                                }
                            }

                            // Assignments are replaced under their own lock, after the equipment
                            // lock has been released.
                            synchronized(fragment.assignments)
                            {
                                fragment.assignments.clear();
                                for (int i = 0, size = jsonAssignments.length(); i < size; i++)
                                {
                                    Assignment assignment = new Assignment();
                                    assignment.fromJSON(jsonAssignments.getJSONObject(i));
                                    fragment.assignments.add(assignment);
                                }

                                // Sorted by name so the list order stays the same across fetches;
                                // reloadAssignments keeps this order when it filters.
                                Collections.sort(fragment.assignments, new Comparator<Assignment>()
                                {
                                    @Override public int compare(Assignment assignment1, Assignment assignment2)
                                    {
                                        return assignment1.getName().compareTo(assignment2.getName());
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    // The response is still returned, so onPostExecute can react to its status
                    // code.
                    LOG.error("Error retrieving the data for assign equipment {}", response);
                }
            }
            catch(Exception e)
            {
                LOG.error("Error fetching the data for planning overview", e);
                // The wrapped exception reaches onPostExecute, whose default branch shows its
                // message unless the response's code is one of the handled ones.
                response = new HttpRpcResponse(e);
            }
            return response;
        }

        @Override
        // runs on UI thread before doInBackground
        protected void onPreExecute()
        {
            RegisterFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded())
            {
                // Switches to an indeterminate bar and fades it in only when hidden, so a bar that
                // is already visible does not flicker.
                fragment.progressView.setProgress(0);
                fragment.progressView.setIndeterminate(true);
                if (fragment.progressView.getVisibility() != View.VISIBLE)
                {
                    fragment.progressView.setAlpha(0f);
                    fragment.progressView.setVisibility(View.VISIBLE);
                    // setListener(null) drops the hide-on-end listener of an earlier fade-out,
                    // which would otherwise also run at the end of this fade-in and hide the bar.
                    fragment.progressView.animate().setDuration(fragment.animationDuration).alpha(1f).setListener(null).start();
                }
            }
        }

        @Override
        // runs on UI thread after doInBackground
        protected void onPostExecute(HttpRpcResponse response)
        {
            RegisterFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded())
            {
                if (response != null)
                {
                    switch(response.getHttpCode())
                    {
                    case HttpURLConnection.HTTP_OK:
                        try
                        {
                            if (response.getResult().isSuccess())
                            {
                                // Sorted by description, the order in which the spinner lists the
                                // projects.
                                Collections.sort(projects, new Comparator<Project>()
                                {
                                    @Override public int compare(Project project1, Project project2)
                                    {
                                        return project1.getDescription().compareTo(project2.getDescription());
                                    }
                                });

                                // Notification is turned off so that clear and addAll cause a
                                // single redraw, triggered by the explicit notifyDataSetChanged.
                                fragment.projectsFilterAdapter.setNotifyOnChange(false);
                                fragment.projectsFilterAdapter.clear();
                                fragment.projectsFilterAdapter.addAll(projects);
                                fragment.projectsFilterAdapter.notifyDataSetChanged();

                                // Restores the previous selection by id with the same downward
                                // search as onRegister. When no entry has the selected id, the
                                // index ends at 0 and the first project by description is chosen;
                                // an empty list gives -1, which onProjectSelected turns into id 0.
                                int selectedIndex = fragment.projectsFilterAdapter.getCount();
                                while(--selectedIndex > 0)
                                {
                                    Project project = fragment.projectsFilterAdapter.getItem(selectedIndex);
                                    if (project != null && project.getId() == fragment.selectedProjectId)
                                    {
                                        break;
                                    }
                                }
                                fragment.projectsFilterView.setSelection(selectedIndex);
                                // Called directly because setting the spinner to its current
                                // position does not fire onItemSelected, and the list would
                                // otherwise keep showing assignments from before the fetch.
                                fragment.onProjectSelected(selectedIndex);
                            }
                        }
                        catch(Exception e)
                        {
                            LOG.error("Error parsing response {}", response.getString(), e);
                        }
                        break;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // Treated as changed credentials: confirming the dialog clears and saves
                        // the settings and broadcasts the change to registered receivers.
                        AlertDialog alert = new AlertDialog.Builder(fragment.getActivity())
                                .setMessage(R.string.error_password_changed)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Settings.getInstance().clear().save();
                                        SystemBroadcastReceiver.sendSettingsChanged();
                                    }
                                })
                                .create();
                        alert.show();
                        break;

                    default:
                        // Other codes show a dialog only when the response carries an exception;
                        // otherwise nothing is shown.
                        if (response.getException() != null)
                        {
                            String message = fragment.getActivity().getString(R.string.reassign_project_error_unknown, response.getException().getLocalizedMessage());
                            new AlertDialog.Builder(fragment.getActivity())
                                .setMessage(message)
                                .create()
                                .show();
                        }
                        break;
                    }
                }

                // The bar fades out after every fetch while the fragment is added, whatever the
                // outcome, and is hidden once the fade ends.
                fragment.progressView.animate().setDuration(fragment.animationDuration).alpha(0f)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Read again because the fragment may be detached during the fade.
                            RegisterFragment fragment = fragmentRef.get();
                            if (fragment != null && fragment.isAdded())
                            {
                                fragment.progressView.setVisibility(View.GONE);
                            }
                        }
                    })
                    .start();
            }

            // Also when the retained fragment was not added, so that it can fetch again.
            if (fragment != null)
            {
                fragment.clearFetchTask();
            }
        }
    }

    /**
     * Shows the filtered assignments and keeps its own list, so the shared assignments list can be
     * rebuilt by the fetch thread while the rows are displayed.
     */
    private class ContentAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        private ArrayList<Assignment> assignments = new ArrayList<>();

        ContentAdapter()
        {
        }

        void setAssignments(Collection<Assignment> items)
        {
            assignments.clear();
            assignments.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            holder.setAssignment(assignments.get(position));
        }

        @Override
        public int getItemCount()
        {
            return assignments.size();
        }
    }

    /**
     * Shows one assignment's check-in icon and name; tapping the name opens
     * AssignEquipmentActivity for it through onRegister.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView checkedInView;
        private TextView nameView;

        private Assignment assignment;

        ViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            super(inflater.inflate(R.layout.item_planning_overview_assignment, parent, false));

            this.checkedInView = itemView.findViewById(R.id.checked_in);
            this.nameView = itemView.findViewById(R.id.name);

            nameView.setOnClickListener(this);
        }

        void setAssignment(Assignment assignment)
        {
            this.assignment = assignment;

            if (assignment != null)
            {
                // Reads the per-user map under the same lock the fetch thread and onActivityResult
                // use to write it.
                synchronized(equipments)
                {
                    checkedInView.setImageResource(equipmentAssignments.containsKey(assignment.getUsername()) ? R.drawable.ic_checked_in : R.drawable.ic_checked_out);
                }
                nameView.setText(assignment.getName());
            }
            else
            {
                // An empty row shows as checked out with no name, and a tap on it does nothing.
                checkedInView.setImageResource(R.drawable.ic_checked_out);
                nameView.setText("");
            }
        }

        @Override
        public void onClick(View view)
        {
            if (assignment != null)
            {
                RegisterFragment.this.onRegister(assignment);
            }
        }
    }
}
