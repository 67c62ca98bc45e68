package com.biz.dataManagement;

public class MembershipInfo {
}
