package com.zalvevik.gbc.peripheral;

/**
 * Every hook is a no-op, so a subclass overrides only the lifecycle steps it needs.
 */
public class Peripheral {

    public void start() {
        //do nothing
    }

    public void stop() {
        //do nothing
    }

    public void release() {
        //do nothing
    }
}
