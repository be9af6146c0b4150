package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's motion event (the SDK is not served): axis 0 is X, 1 is Y.
 */
public final class MotionEvent {

	private final float[] axes;

	public MotionEvent(float x, float y) {
		axes = new float[] { x, y };
	}

	public float getAxisValue(int axis) {
		return axes[axis];
	}
}
