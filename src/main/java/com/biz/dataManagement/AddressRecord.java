package com.biz.dataManagement;

public class AddressRecord {
}
