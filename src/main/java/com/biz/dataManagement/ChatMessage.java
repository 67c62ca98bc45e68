package com.biz.dataManagement;

public class ChatMessage {
}
