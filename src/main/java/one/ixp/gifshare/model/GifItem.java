package one.ixp.gifshare.model;

/**
 * One GIF of the database. The database fills it through its setters, so each field is a bean
 * property.
 */
public class GifItem {
    private String contentUrl;
    private String fileName;

    public GifItem() {}

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
