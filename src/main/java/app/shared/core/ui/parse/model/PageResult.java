package app.shared.core.ui.parse.model;

import org.json.JSONObject;

import java.util.List;

/** One page of a user's videos read by a batch page. */
public class PageResult {
    public int page;
    public List<JSONObject> items;
}
