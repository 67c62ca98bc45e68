package com.biz.dataManagement;

public class ProductVariant {
}
