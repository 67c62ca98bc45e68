package com.biz.dataManagement;

public class Article {
}
