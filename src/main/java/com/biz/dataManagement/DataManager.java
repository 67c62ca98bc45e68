package com.biz.dataManagement;

public class DataManager {
    public static class SessionHolder {
    }
    public static class Holder {
    }
}
