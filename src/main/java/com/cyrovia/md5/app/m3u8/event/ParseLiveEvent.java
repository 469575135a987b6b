package com.cyrovia.md5.app.m3u8.event;

import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 直播间解析结果：直播地址、标题及各清晰度的 flv / m3u8 地址
 */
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
