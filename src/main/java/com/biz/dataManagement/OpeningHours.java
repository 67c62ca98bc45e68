package com.biz.dataManagement;

public class OpeningHours {
}
