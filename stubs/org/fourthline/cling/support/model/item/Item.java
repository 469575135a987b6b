// Stand-in for Cling's org.fourthline.cling.support.model.item.Item (DLNA content item).
// Plain stand-in: no device is found; a minimal data holder.
package org.fourthline.cling.support.model.item;

public class Item {

    private String id;

    public String getId() {
        return id;
    }
}
