package com.biz.dataManagement;

public class Book {
}
