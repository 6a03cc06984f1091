/*
 * Names the numeric result codes that StreamProcessor compares with RWResult's result attribute.
 */
package com.telrira.bibliotech.remote;

public enum ResponseCode {
	SUCCESS(200), BAD_REQUEST(400), UNAUTH_REQUEST(401), NOT_FOUND(404); 
	
	private final int responseCode;
	
	private ResponseCode(int code) {
		this.responseCode = code;
	}
	
	public int getResponseCode() {
		return this.responseCode;
	}
}
