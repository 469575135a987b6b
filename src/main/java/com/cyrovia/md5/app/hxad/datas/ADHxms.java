/*
 * A plain data holder for one module category: its name, a status integer and the HxGame list it
 * contains. toString joins the three fields between decoded labels.
 */
package com.cyrovia.md5.app.hxad.datas;

import app.core.StringDecoder;
import app.main.core.feature.game.model.HxGame;

import java.util.List;

public class ADHxms {
    private String mn; //模块分类名称
    private int st; //模块分类状态
    private List<HxGame> gs; //模块分类下的游戏

    public List<HxGame> getGs() {
        return gs;
    }

    public String getMn() {
        return mn;
    }

    public int getSt() {
        return st;
    }

    public void setGs(List<HxGame> gs) {
        this.gs = gs;
    }

    public void setMn(String mn) {
        this.mn = mn;
    }

    public void setSt(int st) {
        this.st = st;
    }

    @Override
    public String toString() {
        // gs is concatenated directly, so it prints through the List's own toString, or as null
        // when unset.
        return StringDecoder.decode(new byte[]{}, new byte[]{}) + mn + '\'' +
                StringDecoder.decode(new byte[]{}, new byte[]{}) + st +
                StringDecoder.decode(new byte[]{}, new byte[]{}) + gs +
                '}';
    }
}
