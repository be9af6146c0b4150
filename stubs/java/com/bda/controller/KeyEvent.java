package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's key event (the SDK is not served).
 */
public final class KeyEvent {

	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
