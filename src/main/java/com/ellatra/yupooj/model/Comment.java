/*
 * Holds one comment as the server returns it: ids, author name and icon, creation time and
 * content, all kept as strings.
 */
package com.ellatra.yupooj.model;

/**
 * A comment on a photo.
 */
public class Comment {

	private String id;
	private String authorId;
	private String authorname;
	private String authoricon;
	/**
	 * Creation time as text in epoch seconds, so it must be parsed before any arithmetic.
	 */
	private String datecreate;
	/**
	 * May hold html, such as the blockquote that the comment dialog puts in front of a reply.
	 */
	private String content;

	public void setId(String id) {
		this.id = id;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorname() {
		return authorname;
	}

	public void setAuthorname(String authorname) {
		this.authorname = authorname;
	}

	/**
	 * @return the author's icon image url
	 */
	public String getAuthoricon() {
		return authoricon;
	}

	public void setAuthoricon(String authoricon) {
		this.authoricon = authoricon;
	}

	/**
	 * @return epoch seconds
	 */
	public String getDatecreate() {
		return datecreate;
	}

	public void setDatecreate(String datecreate) {
		this.datecreate = datecreate;
	}

	/**
	 * @return the text (html)
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
