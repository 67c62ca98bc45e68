package com.biz.dataManagement;

/**
 * One business entry of the buttons menus: publisher "1" marks an active entry and isbn holds
 * its position.
 */
public class BookInfo {

    private String publisher = "";
    private String isbn = "";

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }
}
