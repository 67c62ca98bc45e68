package com.biz.dataManagement.session;

public class SessionData {
}
