/**
 * Stand-in for Matisse 0.5.x (not served): GlideEngine, the Glide-backed ImageEngine the
 * callers create with new GlideEngine(). See ImageEngine: no member of it is called.
 */
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
