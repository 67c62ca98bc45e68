package com.biz.dataManagement;

public class CustomerList {
}
