package com.biz.dataManagement;

public class IncludedItem {
}
