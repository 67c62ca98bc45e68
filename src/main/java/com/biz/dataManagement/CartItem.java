package com.biz.dataManagement;

public class CartItem {
}
