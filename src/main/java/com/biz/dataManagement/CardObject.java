package com.biz.dataManagement;

public class CardObject {
}
