package com.core;

import com.admin.elements.MembershipDataMapper;

/**
 * Questions about the customer's own subscriptions and punch passes, kept locally.
 */
public class SubscriptionUtils {

    /**
     * Whether the customer holds a primary subscription or punch pass of the business, the item
     * the personal card shows.
     */
    public static boolean hasSubscription(String bizId) {
        return MembershipDataMapper.loadPrimaryMembership(bizId) != null;
    }
}
