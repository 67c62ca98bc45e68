package com.biz.dataManagement;

public class BaseRecord {
}
