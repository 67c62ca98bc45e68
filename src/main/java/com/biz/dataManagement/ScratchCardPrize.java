package com.biz.dataManagement;

public class ScratchCardPrize {
}
