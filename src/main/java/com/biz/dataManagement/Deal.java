package com.biz.dataManagement;

public class Deal {
}
