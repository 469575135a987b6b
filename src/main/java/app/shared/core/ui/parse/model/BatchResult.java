package app.shared.core.ui.parse.model;

import java.util.List;

/** A user's videos read by a batch page: the cover images and the matching video pages. */
public class BatchResult {
    public List<String> imageUrls;
    public List<String> contentUrls;
}
