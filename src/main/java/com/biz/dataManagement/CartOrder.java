package com.biz.dataManagement;

public class CartOrder {
}
