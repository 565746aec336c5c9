/*
 * The states a user session or login attempt can be in.
 */
package com.welvoto.core;

public enum UserSessionState{
	Ok,
	locked,
	LoginFailed, 
	Unknown
}
