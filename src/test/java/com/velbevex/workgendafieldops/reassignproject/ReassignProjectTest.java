/*
 * Drives the reassign-project screens under Robolectric against the test server. openTask logs in
 * as a manager, waits for the one-task list and opens that task's screen from the intent the list
 * fires. Each test then saves from that screen and checks one of three things: the server's
 * timeslots, the error that is shown, or the result code.
 */
package com.velbevex.workgendafieldops.reassignproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevex.workgendafieldops.AppTestCase;
import com.velbevex.workgendafieldops.MainActivity;
import com.velbevex.workgendafieldops.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * RecyclerView makes child views only for rows that fit on screen, so a tall screen lets
 * getChildCount count every row.
 */
@Config(qualifiers = "w480dp-h1600dp")
public class ReassignProjectTest extends AppTestCase {

    private MainActivity activity;
    private RecyclerView tasks;

    /**
     * Opens the in-progress task of Bridge repair and Builders (timeslot 1000).
     */
    private ReassignProjectTaskActivity openTask() throws Exception {
        activity = startLoggedIn("manager", "secret");
        await(() -> fragment(activity, ReassignProjectFragment.class) != null);
        tasks = fragment(activity, ReassignProjectFragment.class).getView().findViewById(R.id.tasks_list);
        await(() -> tasks.getChildCount() > 0);
        assertEquals(1, tasks.getChildCount());
        assertEquals("3 employees", ((TextView) tasks.getChildAt(0).findViewById(R.id.assignments)).getText().toString());

        row(tasks, "Deck repair").performClick();
        // Robolectric records the started activity without running it, so the test builds it from
        // that intent; peek leaves the intent queued for the result handed back later.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ReassignProjectTaskActivity.class, intent).setup().get();
    }

    @Test
    public void reassignedAndStoppedUsersAreSavedAndTheListIsFetchedAgain() throws Exception {
        ReassignProjectTaskActivity task = openTask();
        ((Spinner) task.findViewById(R.id.new_project)).setSelection(2);   // School roof
        RecyclerView users = task.findViewById(R.id.assignments);
        await(() -> users.getChildCount() == 3);
        row(users, "Ann Bakker").findViewById(R.id.reassign).performClick();
        await(() -> true);
        row(users, "Bob de Vries").findViewById(R.id.stop).performClick();
        await(() -> true);

        shadowOf(task).clickMenuItem(R.id.action_save);
        await(task::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());

        JSONObject timeslot = server.timeslot(1000);
        JSONObject annsPart = server.timeslot(1005);
        // Ann's moved part and the part of those who stay each got a new timeslot; Bob, who was
        // stopped, is in neither.
        assertEquals(101, annsPart.getLong("projectId"));
        assertEquals("[\"ann\"]", annsPart.getJSONArray("users").toString());
        assertEquals("[\"carla\"]", server.timeslot(1006).getJSONArray("users").toString());

        // Takes the queued intent and answers it with RESULT_OK, as the finished task screen
        // would, after which the list is expected to fetch its tasks again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        String time = activity.getString(R.string.reassign_project_task_time, timeslot.getLong("start"), timeslot.getLong("end"));
        await(() -> row(tasks, time) != null);
    }

    @Test
    public void causeGivenByTheServerIsShown() throws Exception {
        ReassignProjectTaskActivity task = openTask();
        RecyclerView users = task.findViewById(R.id.assignments);
        await(() -> users.getChildCount() == 3);
        row(users, "Bob de Vries").findViewById(R.id.stop).performClick();
        // Moves the timeslot's end a minute into the past after the screen has loaded it, so only
        // the server can see that it is overdue.
        server.timeslot(1000).put("end", System.currentTimeMillis() - 60000);

        shadowOf(task).clickMenuItem(R.id.action_save);

        String overdue = task.getString(R.string.reassign_project_error_overdue);
        await(() -> overdue.equals(dialogMessage()));
        assertTrue(!task.isFinishing());
    }

    @Test
    public void saveWithNothingChangedClosesAsCancelled() throws Exception {
        ReassignProjectTaskActivity task = openTask();
        long end = server.timeslot(1000).getLong("end");

        shadowOf(task).clickMenuItem(R.id.action_save);

        // Checked without a wait: with nothing changed the screen finishes at once, and the
        // unchanged end shows that nothing was saved.
        assertTrue(task.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(task).getResultCode());
        assertEquals(end, server.timeslot(1000).getLong("end"));
    }
}
