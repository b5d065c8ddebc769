/*
 * Checks the planning overview, opened from the menu while logged in as the manager. It covers the
 * totals of planned and checked-in assignments, each row's check-in icon, and how the badge text
 * filter and the project spinner narrow both the list and the totals.
 */
package com.velbevex.workgendafieldops.planningoverview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevex.workgendafieldops.AppTestCase;
import com.velbevex.workgendafieldops.MainActivity;
import com.velbevex.workgendafieldops.R;

import org.junit.Test;

public class PlanningOverviewTest extends AppTestCase {

    /**
     * Reads the drawable resource the row's check-in icon was created from, e.g. ic_checked_in for
     * someone checked in.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.checked_in)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheProjectsAssignmentsFilteredWithTotals() throws Exception {
        MainActivity activity = startLoggedIn("manager", "secret");
        shadowOf(activity).clickMenuItem(R.id.action_planning_overview);
        await(() -> fragment(activity, PlanningOverviewFragment.class) != null);
        View view = fragment(activity, PlanningOverviewFragment.class).getView();
        TextView planned = view.findViewById(R.id.summary_total_planned);
        TextView checkedIn = view.findViewById(R.id.summary_total_checked_in);
        RecyclerView list = view.findViewById(R.id.tasks_list);

        // The totals fill in asynchronously, so the first one is awaited before the other is read.
        await(() -> "Planned: 4".equals(planned.getText().toString()));
        assertEquals("Checked in: 2", checkedIn.getText().toString());
        assertEquals(R.drawable.ic_checked_in, icon(row(list, "Ann Bakker")));
        assertEquals(R.drawable.ic_checked_out, icon(row(list, "Bob de Vries")));
        assertEquals("Badge", ((TextView) view.findViewById(R.id.extraprop_label)).getText().toString());

        ((TextView) view.findViewById(R.id.extraprop_filter)).setText("B-20");
        // With the badge text B-20 the totals drop from 4 planned and 2 checked in to 3 and 1, and
        // one listed person is gone.
        await(() -> "Planned: 3".equals(planned.getText().toString()));
        assertEquals("Checked in: 1", checkedIn.getText().toString());
        assertNull(row(list, "Carla Smit"));

        ((Spinner) view.findViewById(R.id.project_filter)).setSelection(2);
        await(() -> row(list, "Eva Mulder") != null);
        assertEquals("Planned: 1", planned.getText().toString());
        assertEquals("Checked in: 1", checkedIn.getText().toString());
    }
}
