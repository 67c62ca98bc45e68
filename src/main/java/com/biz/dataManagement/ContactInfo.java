package com.biz.dataManagement;

public class ContactInfo {
}
