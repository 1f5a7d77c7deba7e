/* Stand-in for GameCircle's service statuses. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	SERVICE_CONNECTED, CANNOT_AUTHORIZE, CANNOT_BIND, NOT_AUTHENTICATED, NOT_AUTHORIZED, SERVICE_NOT_OPTED_IN
}
