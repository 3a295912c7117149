/*
 * Holds one traffic report as plain fields filled by setters. RssHandler sets the text fields
 * while parsing, and the row id and the read, offline and old flags correspond to the provider's
 * columns. No setter checks or converts its value.
 */
package eldelia.com.suedtirolverkehr.rss.domain;

/**
 * One traffic report: an item of the feed, or a row of the provider.
 */
public class Article {
    /**
     * The provider's _ID for the row; stays 0 until setDbId is called, as for an article built
     * from the feed.
     */
    private long dbId;
    private String guid;
    private String title;
    private String description;
    private String url;
    private String category;
    /**
     * Kept as the feed's text, not parsed into a date.
     */
    private String pubDate;
    /**
     * Stored in the provider as the integer 0 or 1, like offline and old.
     */
    private boolean read;
    private boolean offline;
    private boolean old;

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setOld(boolean old) {
        this.old = old;
    }
}
