package com.biz.dataManagement;

public class BizItem {
}
