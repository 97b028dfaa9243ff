/*
 * Unchecked exception that pairs its message with an integer code, which getCode returns after
 * catching.
 */
package com.pg.exception;

public class ParacloudBackupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ParacloudBackupException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
