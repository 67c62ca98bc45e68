package com.biz.dataManagement;

public class Profile {
}
