/*
 * Checks the equipment screen reached from the task list while logged in as the storekeeper. A
 * tapped row starts AssignEquipmentActivity for a result, which the test builds itself from the
 * recorded intent. QR pictures go to the camera source, and the register or unregister action
 * writes to the test server. returnResult hands the finished screen's result back to MainActivity,
 * after which the row's check-in icon follows the change.
 */
package com.velbevex.workgendafieldops.assignequipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.velbevex.workgendafieldops.AppTestCase;
import com.velbevex.workgendafieldops.MainActivity;
import com.velbevex.workgendafieldops.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tall screen lets the list lay out all four task rows as children, which row() and the count
 * of 4 rely on.
 */
@Config(qualifiers = "w480dp-h1600dp")
public class AssignEquipmentTest extends AppTestCase {

    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openAssignEquipment() throws Exception {
        // Granted up front; the register test revokes it later to make the screen ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = startLoggedIn("storekeeper", "store1");
        await(() -> fragment(activity, RegisterFragment.class) != null);
        View view = fragment(activity, RegisterFragment.class).getView();
        // the filter that ASSIGN_EQUIPMENT's settings name, the storekeeper's only ones, shows from the start
        assertEquals(View.VISIBLE, view.findViewById(R.id.extraprop_filter).getVisibility());
        list = view.findViewById(R.id.tasks_list);
        // The storekeeper's task list on the test server holds four rows.
        await(() -> list.getChildCount() == 4);
    }

    /**
     * A tap on a row's name starts the screen for a result; Robolectric only records the start, so
     * the activity is built from that intent.
     */
    private AssignEquipmentActivity open(String name) {
        row(list, name).findViewById(R.id.name).performClick();
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AssignEquipmentActivity.class, intent).setup().get();
    }

    private static void scan(String code) {
        // show returns a boolean, and await keeps offering the picture until it is true, which
        // allows for the camera starting only after the permission.
        await(() -> CameraSource.show(qrCode(code)));
    }

    private void returnResult(AssignEquipmentActivity screen) {
        // The screen finishes after its request, which runs on another thread, so the test waits
        // for that.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The recorded start for result is taken here, and its intent is what receiveResult
        // matches against.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    @Test
    public void registerScannedEquipment() throws Exception {
        AssignEquipmentActivity screen = open("Ann Bakker");
        assertEquals(screen.getString(R.string.assign_equipment_register_title), screen.getSupportActionBar().getTitle());
        TextView error = screen.findViewById(R.id.error);
        ListView equipments = screen.findViewById(R.id.equipments);

        shadowOf(screen).clickMenuItem(R.id.action_register);
        // With nothing scanned, registering only shows this dialog.
        assertEquals(screen.getString(R.string.assign_equipment_error_register_nothing_assigned), dialogMessage());

        // the first scan asks for the camera, which starts once it is granted
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.qrscan).performClick();
        await(() -> shadowOf(screen).getLastRequestedPermission() != null);
        grantRequested(screen);
        // Equipment 2 is rejected for its size and 99 as unknown, and the error text shows the
        // latest rejection; only equipment 1 joins the list.
        scan("workgenda://equipment/2");
        assertEquals(screen.getString(R.string.assign_equipment_error_qrscan_wrong_size_equipment), error.getText().toString());
        scan("workgenda://equipment/99");
        assertEquals(screen.getString(R.string.assign_equipment_error_qrscan_invalid_equipment), error.getText().toString());
        scan("workgenda://equipment/1");
        assertEquals(1, equipments.getAdapter().getCount());

        shadowOf(screen).clickMenuItem(R.id.action_register);
        returnResult(screen);

        // Registration stores the user's username on the equipment record.
        assertEquals("ann", server.equipment(1).getString("username"));
        // the pause and grades are an unregister's: registering adds no note
        assertFalse(server.user("ann").has("notes"));
        await(() -> shadowOf(((ImageView) row(list, "Ann Bakker").findViewById(R.id.checked_in)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_checked_in);
    }

    @Test
    public void unregisterScannedBackEquipmentWithPauseAndGrades() throws Exception {
        AssignEquipmentActivity screen = open("Bob de Vries");
        ListView equipments = screen.findViewById(R.id.equipments);
        // This user starts with one piece of equipment; scanning it removes it from the list, as
        // an unregister does.
        assertEquals(1, equipments.getAdapter().getCount());

        screen.findViewById(R.id.qrscan).performClick();
        scan("workgenda://equipment/3");
        assertEquals(0, equipments.getAdapter().getCount());

        TextView pause = screen.findViewById(R.id.pause);
        // A pause that is not a number fails validation: the field gets an error and the screen
        // stays open.
        pause.setText("half an hour");
        ((TextView) screen.findViewById(R.id.grade_employer)).setText("4");
        ((TextView) screen.findViewById(R.id.grade_employee)).setText("5");
        shadowOf(screen).clickMenuItem(R.id.action_unregister);
        assertNotNull(pause.getError());
        assertFalse(screen.isFinishing());

        // With a numeric pause the same action goes through and the screen returns its result.
        pause.setText("30");
        shadowOf(screen).clickMenuItem(R.id.action_unregister);
        returnResult(screen);

        assertFalse(server.equipment(3).has("username"));
        JSONArray notes = server.user("bob").getJSONArray("notes");
        // The note is the app's formatted string with pause 30 and grades 4 and 5, in that order.
        assertEquals(screen.getString(R.string.assign_equipment_evaluation_note, 30, 4, 5), notes.getJSONObject(0).getString("note"));
        // The row is looked up again inside the await, since the list may rebind its rows after
        // the result.
        await(() -> row(list, "Bob de Vries") != null && shadowOf(((ImageView) row(list, "Bob de Vries")
                .findViewById(R.id.checked_in)).getDrawable()).getCreatedFromResId() == R.drawable.ic_checked_out);
    }
}
