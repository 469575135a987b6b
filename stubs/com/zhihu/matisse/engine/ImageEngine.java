/**
 * Stand-in for Matisse 0.5.x (not served): ImageEngine, the thumbnail loader handed to
 * SelectionCreator.imageEngine(). The system picker that this stand-in starts draws its own
 * thumbnails, and the app calls none of the engine's methods, so the type has no members.
 */
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
