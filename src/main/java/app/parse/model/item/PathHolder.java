/*
 * Mutable holder for one path string, set at construction.
 */
package app.parse.model.item;

public class PathHolder {
    public String path;

    public PathHolder(String path) {
        this.path = path;
    }
}
