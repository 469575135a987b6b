/*
 * Serializable holder for a text style (title, font color string, size, bold flag, line and letter
 * spacing), with plain getters and setters that do no validation.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;

import java.io.Serializable;

public class StyleEntity implements Serializable {
    private String title;
    /**
     * The default color comes from a decoded string. The four-argument constructor replaces it,
     * while the no-argument and title constructors keep it.
     */
    private String fontColor= StringDecoder.decode(new byte[]{},
            new byte[]{});
    /**
     * These initializers apply under every constructor for the fields that constructor does not
     * set: size 20, bold, line spacing 1.0 and letter spacing 0.
     */
    private int fontSize=20;
    private boolean isBold=true;
    private float lineSpace=1.0f;
    private float letterSpace=0f;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    public float getLetterSpace() {
        return letterSpace;
    }

    public void setLetterSpace(float letterSpace) {
        this.letterSpace = letterSpace;
    }

    public StyleEntity() {
    }

    public StyleEntity(String title) {
        this.title = title;
    }

    /**
     * lineSpace and letterSpace keep their field defaults.
     */
    public StyleEntity(String title, String fontColor, int fontSize, boolean isBold) {
        this.title = title;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        this.isBold = isBold;
    }
}
