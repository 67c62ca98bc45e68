package com.biz.dataManagement;

public class Organization {
}
