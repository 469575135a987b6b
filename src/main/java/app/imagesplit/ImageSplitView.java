package app.imagesplit;

import app.prompt.PromptView;

/**
 * 图片分割的 View
 */
public interface ImageSplitView extends PromptView {
}
