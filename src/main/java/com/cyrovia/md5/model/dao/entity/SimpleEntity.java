package com.cyrovia.md5.model.dao.entity;

import java.io.Serializable;

/**
 * 标题与链接
 */
public class SimpleEntity implements Serializable {
    private String title;
    private String link;

    public SimpleEntity(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
