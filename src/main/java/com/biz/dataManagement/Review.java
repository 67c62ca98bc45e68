package com.biz.dataManagement;

public class Review {
}
