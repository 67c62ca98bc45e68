package com.biz.dataManagement;

public class PTCouponObject {
}
