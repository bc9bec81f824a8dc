/*
 * Body that IServerRequests.sendException posts: the install id, the exception and a version
 * string.
 */
package com.solbedex.rest;

public class ExceptionRequest {
	private final long          installId;
	private final ExceptionData exception;
	private final String        version;

	public ExceptionRequest(long installId, ExceptionData exception, String version) {
		this.installId = installId;
		this.exception = exception;
		this.version   = version;
	}
}
