package com.global;

/**
 * A screen that wants to hear from its activity. BizBaseActivity sends action 83 with the
 * verified phone number (or null) when the sign-up / sign-in form closes.
 */
public interface ActivityMessageListener {

    void onActivityMessage(int action, Object data);
}
