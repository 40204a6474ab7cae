/*
 * Holds one news item: its title and the URL of the page to open for it, both fixed at
 * construction.
 */
package jp.belmelia.android.katsuuramate.object;

/**
 * お知らせ1件(タイトルと表示するページのURL)
 */
public class News {
	private String title;
	private String newsUrl;

	public News(String title, String newsUrl) {
		this.title = title;
		this.newsUrl = newsUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getNewsUrl() {
		return newsUrl;
	}
}
