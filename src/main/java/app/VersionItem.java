package app;

/**
 * A row of an info screen: a title, the version text below it, and whether the part it names is
 * available.
 */
public class VersionItem {
    private final boolean available;
    private final String title;
    private String subtitle;

    public VersionItem(boolean available, String title, String subtitle) {
        this.available = available;
        this.title = title;
        this.subtitle = subtitle;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setValue(String subtitle) {
        this.subtitle = subtitle;
    }
}
