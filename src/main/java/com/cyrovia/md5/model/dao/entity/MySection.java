package com.cyrovia.md5.model.dao.entity;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.io.File;

/** A row of the cache-scan lists: a video file, or the header of the app (package pkg) it belongs to. */
public class MySection extends SectionEntity<File> {
    public String pkg;

    public MySection(boolean isHeader, String header, String pkg) {
        super(isHeader, header);
        this.pkg = pkg;
    }

    public MySection(File file) {
        super(file);
    }
}
