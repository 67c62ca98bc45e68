package com.biz.dataManagement;

public class BizModel {
}
