/*
 * Mutable value object filled through setters and read by the theme screens; it does no
 * validation, so any field may stay null or zero until it is set.
 */
package pro.caltalio.weather.themes;

/**
 * Metadata for one APK theme pack, known by its package name. Its id is compared with the
 * weather theme id in preferences.
 */
public class ThemeInfo {

    private long id;
    private String name;
    private String author;
    private String version;
    /**
     * May be null; the detail screen then hides its date row.
     */
    private String date;
    /**
     * Used to load the pack's resources and icon previews, and to check whether its icons are
     * white.
     */
    private String packageName;
    private boolean defaultTheme;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefaultTheme(boolean defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    public String getName() {
        return name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isDefaultTheme() {
        return defaultTheme;
    }
}
