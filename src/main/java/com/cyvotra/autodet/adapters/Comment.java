/*
 * Immutable holder of a comment's name, text and date strings; the constructor sets all three and
 * only getters expose them.
 */
package com.cyvotra.autodet.adapters;

/**
 * One comment row of CommentsAdapter: author, text and date.
 */
public class Comment {
    private String name;
    private String text;
    private String date;

    public Comment(String name, String text, String date) {
        this.name = name;
        this.text = text;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
