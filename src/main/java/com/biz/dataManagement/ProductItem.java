package com.biz.dataManagement;

public class ProductItem {
}
