package com.cyrovia.md5.app.m3u8.event;

import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.io.Serializable;
import java.util.List;

/** A live stream address found on a page (with its title) and the flv/m3u8 sources read from it. */
public class ParseLiveEvent implements Serializable {
    public String liveUrl;
    public String title;
    public List<SimpleEntity> flvList;
    public List<SimpleEntity> m3u8List;

    public ParseLiveEvent(String liveUrl, String title) {
        this.liveUrl = liveUrl;
        this.title = title;
    }
}
