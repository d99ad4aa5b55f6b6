package com.ellatra.yupooj;

/**
 * Error answered by the Yupoo server, or an HTTP status other than 200.
 */
public class YupooException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorMessage;

	/**
	 * @param errorCode
	 *            the server's error code, or the HTTP status code
	 * @param errorMessage
	 *            the server's error message, or the HTTP reason phrase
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
