package com.biz.dataManagement;

/**
 * Another name of the session: AppSession.SessionHolder inherits every static member of
 * DataManager.SessionHolder, so both reach the same objects.
 */
public class AppSession {

    public static class SessionHolder extends DataManager.SessionHolder {
    }
}
