/*
 * Wraps either an HxGame or a header string as one entry of the sectioned list shown by
 * GameGridAdapter.
 */
package com.cyrovia.md5.app.hxad;

import app.main.core.feature.game.model.HxGame;

import com.chad.library.adapter.base.entity.SectionEntity;

public class HxGameSection extends SectionEntity<HxGame> {
    public HxGameSection(boolean isHeader, String header) {
        super(isHeader, header);
    }


    public HxGameSection(HxGame g) {
        super(g);
    }
}
