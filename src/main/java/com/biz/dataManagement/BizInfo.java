package com.biz.dataManagement;

public class BizInfo {
}
