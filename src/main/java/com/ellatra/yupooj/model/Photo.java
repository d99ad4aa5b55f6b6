/*
 * Holds one photo's metadata, owner and counters as the server describes them, and builds the
 * photo's image urls from its storage fields. Each size getter passes a size label to getUrl,
 * which joins host, dir, bucket, key, the label and filename. As a result, all sizes of one photo
 * differ only in the label segment.
 */
package com.ellatra.yupooj.model;

/**
 * A photo. The image urls are built from host, dir, bucket, key and
 * filename.
 */
public class Photo {

	/**
	 * Server id; the upload test reads it back through getInfo and compares it with the id the
	 * edit screen receives.
	 */
	private String photoid;
	private String title;
	private String description;
	/**
	 * bucket, key, host, dir and filename are read only by getUrl, so all five must be set before
	 * any size url is requested; an unset one appears as the text null in the url.
	 */
	private String bucket;
	private String key;
	private String host;
	private String dir;
	private String filename;
	private String secret;
	private String originalformat;
	private int license;
	private User owner;
	private int isfavorite;
	/**
	 * Integer flag; the upload test expects 0 after an upload with limited visibility.
	 */
	private int isPublic;
	private int iscontacts;
	private int isfriends;
	private int isfamily;
	private int cancomment;
	private int canaddmeta;
	private String posted;
	/**
	 * Comment, view, note and favorite counters; null until setStat is called.
	 */
	private Statistics stat;

	public String getPhotoid() {
		return photoid;
	}

	public void setPhotoid(String photoid) {
		this.photoid = photoid;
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

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setOriginalformat(String originalformat) {
		this.originalformat = originalformat;
	}

	public void setLicense(int license) {
		this.license = license;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public int getIsfavorite() {
		return isfavorite;
	}

	public void setIsfavorite(int isfavorite) {
		this.isfavorite = isfavorite;
	}

	public int getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public void setIscontacts(int iscontacts) {
		this.iscontacts = iscontacts;
	}

	public void setIsfriends(int isfriends) {
		this.isfriends = isfriends;
	}

	public void setIsfamily(int isfamily) {
		this.isfamily = isfamily;
	}

	public int getCancomment() {
		return cancomment;
	}

	public void setCancomment(int cancomment) {
		this.cancomment = cancomment;
	}

	public void setCanaddmeta(int canaddmeta) {
		this.canaddmeta = canaddmeta;
	}

	/**
	 * @return epoch seconds
	 */
	public String getPosted() {
		return posted;
	}

	public void setPosted(String posted) {
		this.posted = posted;
	}

	public Statistics getStat() {
		return stat;
	}

	public void setStat(Statistics stat) {
		this.stat = stat;
	}

	/**
	 * @return url of the 75x75 image
	 */
	public String getSquareUrl() {
		return getUrl("square");
	}

	/**
	 * @return url of the image, 240 max side
	 */
	public String getSmallUrl() {
		return getUrl("small");
	}

	/**
	 * @return url of the image, 500 max side
	 */
	public String getMediumUrl() {
		return getUrl("medium");
	}

	/**
	 * @return url of the image, 640 max side
	 */
	public String getMedishUrl() {
		return getUrl("medish");
	}

	/**
	 * @return url of the original image
	 */
	public String getOrginalUrl() {
		return getUrl("original");
	}

	/**
	 * Joins the parts with slashes after the http scheme, with nothing url-encoded. For label
	 * medium the result ends in key/medium/filename, with the field values in place.
	 */
	private String getUrl(String label) {
		return "http://" + host + "/" + dir + "/" + bucket + "/" + key + "/"
				+ label + "/" + filename;
	}
}
