package com.biz.dataManagement;

public class MeetingType {
}
