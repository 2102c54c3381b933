package app.cloud;

/**
 * One row of the bookmarks table: a bubble's link, its size, its sort order and the widget
 * (cloud) it belongs to. A sort order of Integer.MAX_VALUE marks a pinned bubble.
 */
public class Bookmark {
	public long id;
	public String link;
	/** The display size. */
	public int size;
	/** The order; Integer.MAX_VALUE is pinned. */
	public int order;
	/** The widget column. */
	public int weight;
	/** The raw size column as stored. */
	public int flags;

	public Bookmark() {
	}

	public Bookmark(String link, int size, int order, int weight) {
		this.link = link;
		this.size = size;
		this.order = order;
		this.weight = weight;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isClockLink() {
		return link != null && link.startsWith("clock:");
	}

	/** True for a pinned bubble, which keeps out of the ranking. */
	public boolean isUnordered() {
		return order == Integer.MAX_VALUE;
	}
}
