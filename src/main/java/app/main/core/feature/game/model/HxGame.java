package app.main.core.feature.game.model;

/** A game of a games-list section (HxGameSection, ADHxms); the code reads none of its fields. */
public class HxGame {
}
