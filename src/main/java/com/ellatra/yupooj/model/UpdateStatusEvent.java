/*
 * Timeline event carrying the new status text besides the EventNewBase fields.
 */
package com.ellatra.yupooj.model;

/**
 * Event "update_status": the user changed the status.
 */
public class UpdateStatusEvent extends EventNewBase {

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
