/*
 * Holds one scraped short-video result as a serializable bean that is posted through EventBus.
 * SaveFromFrag fills in the title, the cover, the last new video link, the list of link entries
 * and a status of 0.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.io.Serializable;
import java.util.ArrayList;

public class SvInfo implements Serializable {

    /**
     * Stays at -1 until a parser sets it; SaveFromFrag sets it to 0 once extraction reaches the
     * result.
     */
    private int statusCode = -1;
    private String cover;
    private String videoUrl;
    private String title;
    /**
     * Each entry is built from a source value and a distinct video link.
     */
    private ArrayList<SimpleEntity> vList;
    private ArrayList<String> picList;
    private String musicUrl;
    /**
     * False by default; SaveFromFrag never sets it, picList or musicUrl.
     */
    private boolean isPic = false;

    public SvInfo() {
    }

    public SvInfo(String title, String cover, String videoUrl) {
        this.title = title;
        this.cover = cover;
        this.videoUrl = videoUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getCover() {
        return cover;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public boolean isPic() {
        return isPic;
    }

    public ArrayList<String> getPicList() {
        return picList;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object too.
     */
    public ArrayList<SimpleEntity> getvList() {
        return vList;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setPic(boolean pic) {
        isPic = pic;
    }

    public void setPicList(ArrayList<String> picList) {
        this.picList = picList;
    }

    public void setvList(ArrayList<SimpleEntity> vList) {
        this.vList = vList;
    }
}
