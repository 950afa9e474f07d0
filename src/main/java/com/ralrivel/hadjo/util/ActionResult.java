/*
 * Outcome of an action: a success with its result lines, or a failure with an optional error code
 * (often a message key) and an error message. Instances are built only through the static
 * factories and never change afterwards.
 */
package com.ralrivel.hadjo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionResult {

	/**
	 * Longest error text that extractWrappedErrorAndSize returns.
	 */
	private static final int MAX_ERROR_SIZE = 1000;

	private final boolean success;
	private final String errorCode;
	private final String errorMessage;
	private final List<String> successResults;

	private ActionResult(boolean success, String errorCode, String errorMessage, List<String> successResults) {
		this.success = success;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.successResults = successResults == null ? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<>(successResults));
	}

	public static ActionResult success() {
		return new ActionResult(true, null, null, null);
	}

	public static ActionResult success(List<String> successResults) {
		return new ActionResult(true, null, null, successResults);
	}

	public static ActionResult fail(String errorMessage) {
		return new ActionResult(false, null, errorMessage, null);
	}

	public static ActionResult fail(String errorCode, String errorMessage) {
		return new ActionResult(false, errorCode, errorMessage, null);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<String> getSuccessResults() {
		return successResults;
	}

	/**
	 * Command failures wrap the command's own error output after "Error : "; only that part is
	 * returned, cut to MAX_ERROR_SIZE characters. A message with no such part is returned whole
	 * (also cut), and no message gives an empty string.
	 */
	public String extractWrappedErrorAndSize() {
		if (errorMessage == null) {
			return "";
		}
		String marker = "Error : ";
		int index = errorMessage.lastIndexOf(marker);
		String error = (index < 0 ? errorMessage : errorMessage.substring(index + marker.length())).trim();
		return error.length() > MAX_ERROR_SIZE ? error.substring(0, MAX_ERROR_SIZE) + "..." : error;
	}

	@Override
	public String toString() {
		return "ActionResult [success=" + success + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage
				+ ", successResults=" + successResults + "]";
	}
}
