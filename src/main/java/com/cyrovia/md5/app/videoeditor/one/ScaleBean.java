package com.cyrovia.md5.app.videoeditor.one;

import android.graphics.Point;

import java.io.Serializable;

/**
 * 动态缩放参数 (ScaleBsDg 编辑, OneActivity.buildScaleFilter 使用)
 */
public class ScaleBean implements Serializable {
    /*  缩放比例 (1, 2]  */
    private float scaleRatio = 1.2f;
    /*  一次放大/缩小所用秒数  */
    private int scaleTime = 2;
    /*  两次缩放之间的间隔秒数  */
    private int intervalTime;
    /*  1: 从大开始, 2: 从小开始  */
    private int startWith = 1;
    /*  1: 随机中心, 2: 中心, 3: 自选点  */
    private int locationType = 2;
    /*  是否循环缩放  */
    private boolean loop = true;
    /*  自选点 (Point 不可序列化, 存坐标)  */
    private int pointX;
    private int pointY;

    public float getScaleRatio() {
        return scaleRatio;
    }

    public void setScaleRatio(float scaleRatio) {
        this.scaleRatio = scaleRatio;
    }

    public int getScaleTime() {
        return scaleTime;
    }

    public void setScaleTime(int scaleTime) {
        this.scaleTime = scaleTime;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public int getStartWith() {
        return startWith;
    }

    public void setStartWith(int startWith) {
        this.startWith = startWith;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public Point getPoint() {
        return new Point(pointX, pointY);
    }

    public void setPoint(Point point) {
        this.pointX = point.x;
        this.pointY = point.y;
    }
}
