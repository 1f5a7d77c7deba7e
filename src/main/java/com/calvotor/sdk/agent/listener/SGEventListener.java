package com.calvotor.sdk.agent.listener;

import java.util.Map;

/**
 * Takes the events that the SDK logs for analytics.
 */
public interface SGEventListener {
	void logEvent(String event, Map<String, String> eventMap);
}
