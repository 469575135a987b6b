// Stand-in for Cling's org.fourthline.cling.support.model.Res (a resource of a DLNA content item).
// Plain stand-in: a data holder.
package org.fourthline.cling.support.model;

public class Res {

    private final String mimeType;
    private final long size;
    private final String value;

    public Res(String mimeType, long size, String value) {
        this.mimeType = mimeType;
        this.size = size;
        this.value = value;
    }

    /** The URI the renderer loads. */
    public String getValue() {
        return value;
    }
}
