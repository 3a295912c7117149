/*
 * Turns SAX events into a list of Articles. startElement opens an Article at each item and clears
 * the text buffer at each field, characters appends text, and endElement copies the trimmed buffer
 * into the matching field and adds the Article when the item ends. getArticleList returns the list
 * itself, complete once parsing has finished.
 */
package eldelia.com.suedtirolverkehr.rss.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eldelia.com.suedtirolverkehr.rss.domain.Article;

/**
 * SAX handler for the traffic feed: each item becomes an Article with its title, description,
 * link (url), category, pubDate and guid. Elements outside an item are ignored.
 */
public class RssHandler extends DefaultHandler {
    private static final List<String> FIELDS =
            Arrays.asList("title", "description", "link", "category", "pubDate", "guid");
    private final List<Article> articleList = new ArrayList<>();
    private Article currentArticle;
    /**
     * A buffer because characters may deliver one element's text in several chunks.
     */
    private final StringBuilder chars = new StringBuilder();

    public List<Article> getArticleList() {
        return articleList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (qName.equals("item")) {
            currentArticle = new Article();
        }
        // Markup inside a field, such as a break, keeps the field's text
        if (FIELDS.contains(qName)) {
            chars.setLength(0);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // currentArticle is null before the first item and between items.
        if (currentArticle == null) {
            return;
        }
        // Trimming drops the whitespace and line breaks around the text, e.g. "\n  X  \n" gives
        // "X".
        String text = chars.toString().trim();
        switch (qName) {
            case "title":
                currentArticle.setTitle(text);
                break;
            case "description":
                currentArticle.setDescription(text);
                break;
            case "link":
                currentArticle.setUrl(text);
                break;
            case "category":
                currentArticle.setCategory(text);
                break;
            case "pubDate":
                currentArticle.setPubDate(text);
                break;
            case "guid":
                currentArticle.setGuid(text);
                break;
            case "item":
                // An end tag not listed here, such as a break inside a description, changes
                // nothing, so the text keeps growing until the field ends.
                articleList.add(currentArticle);
                currentArticle = null;
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        chars.append(ch, start, length);
    }
}
