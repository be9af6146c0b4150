package com.bda.controller;

import android.os.IInterface;

/**
 * Stand-in for the MOGA controller service's interface (the SDK is not served): its name is the
 * service's intent action, and the service sends its events to each registered Controller.
 */
public interface IControllerService extends IInterface {

	void registerController(Controller controller);

	void unregisterController(Controller controller);
}
