package com.biz.dataManagement;

public class BookInfo {
}
