package com.elnezo.update;

/**
 * The game's quit, called when the user refuses a forced update.
 */
public interface QuitGameCallback {
	void quitGame();
}
