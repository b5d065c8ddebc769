/*
 * Holds a reassignment timeslot that adds a task id, task description, project id and assigned
 * users to the base timeslot. Its JSON form extends the base one, and fromJSON reads back the keys
 * that toJSON writes.
 */
package com.velbevex.workgendafieldops.reassignproject;

import com.velbevex.workgendafieldops.model.User;
import com.velbevex.workgendafieldops.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

class Timeslot extends com.velbevex.workgendafieldops.model.Timeslot {

	private String taskId;
	private String taskDescription;
	private long projectId;

	/**
	 * fromJSON replaces this list and sorts it by the users' natural ordering; the getter returns
	 * the live list, so a caller's edits change this timeslot.
	 */
	private ArrayList<User> assignments = new ArrayList<>();

	String getTaskId() {
		return taskId;
	}

	String getTaskDescription() {
		return taskDescription;
	}

	long getProjectId() {
		return projectId;
	}

	ArrayList<User> getAssignments() {
		return assignments;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return super.toJSON()
				.put("taskId", taskId)
				.put("taskDescription", taskDescription)
				.put("projectId", projectId)
				.put("assignments", JSONUtils.toJSON(assignments));
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		// taskId and projectId are required because getString and getLong throw JSONException when
		// the key is missing, while taskDescription is read optionally.
		this.taskId = json.getString("taskId");
		this.taskDescription = JSONUtils.optString(json, "taskDescription");
		this.projectId = json.getLong("projectId");
		this.assignments = JSONUtils.fromJSON(json.optJSONArray("assignments"), User.class);
		Collections.sort(this.assignments);
	}
}
