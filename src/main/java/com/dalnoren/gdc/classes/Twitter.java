/*
 * Plain holder with the same six string fields as Article.
 */
package com.dalnoren.gdc.classes;

public class Twitter {
    public String title;
    public String link;
    public String contentSnippet;
    public String content;
    public String publishedDate;
    public String author;
}
