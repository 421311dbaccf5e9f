/*
 * Plain holder for one row of the articles table, filled field by field by
 * ArticlesDbAdapter.getArticle.
 */
package com.dalnoren.gdc.classes;

public class Article {
    public String title;
    public String link;
    public String contentSnippet;
    public String content;
    public String publishedDate;
    public String author;
}
