package com.biz.dataManagement;

public class MenuItem2 {
}
