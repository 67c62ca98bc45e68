package com.biz.dataManagement;

public class CodeLabel {
}
