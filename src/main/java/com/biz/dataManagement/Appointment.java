package com.biz.dataManagement;

public class Appointment {
}
