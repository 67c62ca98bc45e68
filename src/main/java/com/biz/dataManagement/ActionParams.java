package com.biz.dataManagement;

public class ActionParams {
}
