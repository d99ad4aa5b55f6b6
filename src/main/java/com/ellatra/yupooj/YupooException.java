/*
 * Carries a Yupoo failure as two strings, a code and a message, and joins them into the exception
 * message, so code 98 with message Invalid auth token reads 98: Invalid auth token.
 */
package com.ellatra.yupooj;

/**
 * Error answered by the Yupoo server, an HTTP status other than 200, or a
 * request or parse that failed.
 */
public class YupooException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMessage;

	/**
	 * @param errorCode
	 *            the server's error code, the HTTP status code, or "-1" for
	 *            a failed request or parse
	 * @param errorMessage
	 *            the server's error message, the HTTP reason phrase, or the
	 *            failure
	 */
	public YupooException(String errorCode, String errorMessage) {
		super(errorCode + ": " + errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
