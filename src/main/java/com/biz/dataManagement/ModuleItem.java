package com.biz.dataManagement;

public class ModuleItem {
}
