/*
 * Holds one base theme's data with plain getters and setters and no checks.
 */
package pro.caltalio.weather.themes.base;

public class BaseThemeInfo {
    /**
     * Passed as the theme_id extra and compared with the stored animation theme id to decide
     * whether applying is allowed.
     */
    private long id;
    /**
     * Appended under the theme directory and "/.cache/" to locate the theme's preview files.
     */
    private String folderName;
    private String title;
    private String author;
    private String version;
    /**
     * May be null; the detail screen hides its date line in that case.
     */
    private String date;
    private String archivePath;
    private boolean defaultTheme;
    private long timestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFolderName(String path) {
        this.folderName = path;
    }

    public void setDefaultTheme(boolean isDefault) {
        this.defaultTheme = isDefault;
    }

    public String getFolderName() {
        return this.folderName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setDate(String date){
        this.date=date;
    }

    public String getDate() {
        return this.date;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getArchivePath() {
        return this.archivePath;
    }

    public boolean isDefaultTheme() {
        return this.defaultTheme;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
