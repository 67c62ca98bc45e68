package com.core;

import devTools.AppUtils;

/**
 * The customer's group in a business, kept in the setting "customer_group_<bizId>" ("" for
 * none).
 */
public class GroupManager {

    public static String getGroup(String bizId) {
        return AppUtils.getSetting("customer_group_" + bizId);
    }
}
