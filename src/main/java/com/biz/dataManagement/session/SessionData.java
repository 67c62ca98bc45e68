package com.biz.dataManagement.session;

import com.admin.elements.CustomerManager;
import com.biz.dataManagement.BizInfo;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.PTLoyaltyObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Another name of the session (DataManager.SessionHolder): account is the business, programs the
 * customer's rewards by product id.
 */
public class SessionData {

    public static final BizInfo account = DataManager.SessionHolder.session;
    public static final HashMap<String, ArrayList<PTLoyaltyObject>> programs = DataManager.SessionHolder.itemBenefits;

    public static String getCurrencySymbol() {
        return DataManager.SessionHolder.getCurrencySymbol();
    }

    /** Whether this device has a customer of the session's business. */
    public static boolean isLoggedIn() {
        return CustomerManager.customerExists(DataManager.SessionHolder.session.getBizId());
    }
}
