package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's state event (the SDK is not served): state 1 is the
 * connection, action 0 disconnected and 1 connected.
 */
public final class StateEvent {

	private final int state;
	private final int action;

	public StateEvent(int state, int action) {
		this.state = state;
		this.action = action;
	}

	public int getState() {
		return state;
	}

	public int getAction() {
		return action;
	}
}
