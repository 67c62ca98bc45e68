package com.biz.dataManagement;

public class OrderData {
}
