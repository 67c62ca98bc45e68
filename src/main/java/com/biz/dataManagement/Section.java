package com.biz.dataManagement;

public class Section {
}
