package com.biz.dataManagement;

public class TreeNode {
}
