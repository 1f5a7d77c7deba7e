package com.calvotor.sdk.agent.listener;

/**
 * Takes the actions of the SDK's web pages, their page loads and the game ids they name.
 */
public interface SGWebViewEventListener {
	void handleLoginAndOptOut(SGWebLoginListener listener);

	void handleLoginAndNoOptOut(SGWebLoginListener listener);

	void handleCancelAndOptOut(SGWebLoginListener listener);

	void handleCancelAndNoOptOut(SGWebLoginListener listener);

	void handleLogout(SGWebLoginListener listener);

	void handleCancel(SGWebLoginListener listener);

	void onLoadComplete(String url);

	void onFetchGameIds(String gameIdsJsonStr);
}
