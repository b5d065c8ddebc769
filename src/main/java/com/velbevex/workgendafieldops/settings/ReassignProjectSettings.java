/*
 * Settings for REASSIGN_PROJECT, with no options beyond its type tag.
 */
package com.velbevex.workgendafieldops.settings;

public class ReassignProjectSettings extends FeatureSettings {
    @Override
    public Feature getType() {
        return Feature.REASSIGN_PROJECT;
    }
}
