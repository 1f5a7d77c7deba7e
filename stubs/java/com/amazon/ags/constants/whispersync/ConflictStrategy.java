/* Stand-in for GameCircle's WhisperSync conflict strategies. */
package com.amazon.ags.constants.whispersync;

public enum ConflictStrategy {
	AUTO_RESOLVE_TO_CLOUD
}
