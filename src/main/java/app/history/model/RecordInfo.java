package app.history.model;

public class RecordInfo {
    public String title;
    public String path;
    public String date;
    public String thumbnail;
    public int id;

    public RecordInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path == null ? "" : path;
    }


    public String getThumbnail() {
        return thumbnail;
    }


    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setId(int id) {
        this.id = id;
    }
}
