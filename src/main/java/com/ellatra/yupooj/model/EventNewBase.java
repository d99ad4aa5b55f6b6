/*
 * Base of the timeline events: it holds who acted, when, and the event type string, and each
 * subclass adds the payload for one type.
 */
package com.ellatra.yupooj.model;

/**
 * An event of the activity timeline. The subclass matches the event type.
 */
public class EventNewBase {

	private User user;
	/**
	 * Epoch seconds, stored as a long.
	 */
	private long eventTime;
	private String eventType;

	/**
	 * @return the user who did it
	 */
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return epoch seconds
	 */
	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
}
