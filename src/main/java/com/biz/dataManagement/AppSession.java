package com.biz.dataManagement;

public class AppSession {
    public static class SessionHolder extends DataManager.SessionHolder {
    }
}
