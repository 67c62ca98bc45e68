package com.controllers;

import devTools.AppUtils;

/**
 * Tells whether a feature of the admin screens is closed to the business's plan. The closed
 * features are kept in the app setting "restrictedFeatures", a comma-separated list of feature
 * names (for example "users,chat"); an empty setting closes nothing.
 */
public class FeatureChecker {

    public static boolean isRestricted(String feature) {
        String restricted = AppUtils.getSetting("restrictedFeatures");
        if (restricted == null || restricted.isEmpty() || feature == null) {
            return false;
        }
        for (String name : restricted.split(",")) {
            if (name.trim().equalsIgnoreCase(feature)) {
                return true;
            }
        }
        return false;
    }
}
