/*
 * A mutable task record; only path is set by the constructor.
 */
package app.parse.model;

public class TaskInfo {
    public int index;
    public int count;
    public long durationMillis;
    public String path;

    public TaskInfo(String path) {
        this.path = path;
    }
}
