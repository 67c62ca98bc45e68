package com.biz.dataManagement;

public class Person {
}
