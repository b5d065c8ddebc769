/*
 * Maps each feature tag to the FeatureSettings subclass that holds its options, and builds that
 * subclass from JSON by reflection.
 */
package com.velbevex.workgendafieldops.settings;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public enum Feature {
    REASSIGN_PROJECT(ReassignProjectSettings.class),
    PLANNING_OVERVIEW(PlanningOverviewSettings.class),
    ASSIGN_EQUIPMENT(AssignEquipmentSettings.class);

    private Class<? extends FeatureSettings> settingsClass;

    Feature(Class<? extends FeatureSettings> settingsClass) {
        this.settingsClass = settingsClass;
    }

    @NonNull
    public FeatureSettings parseSettings(@NonNull JSONObject jsonObject) throws JSONException, IllegalAccessException, InstantiationException {
        // newInstance needs a reachable no-argument constructor; the following fromJSON rejects an
        // object whose type names another feature.
        FeatureSettings featureSettings = settingsClass.newInstance();
        featureSettings.fromJSON(jsonObject);
        return featureSettings;
    }
}
