// Stand-in for Cling's org.fourthline.cling.support.model.item.Item (DLNA content item).
// Plain stand-in: no device is found; a minimal data holder.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class Item {

    private String id;
    private String title;
    private String creator;
    private Res resource;

    public Item(String id, String title, String creator, Res resource) {
        this.id = id;
        this.title = title;
        this.creator = creator;
        this.resource = resource;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Res getFirstResource() {
        return resource;
    }
}
