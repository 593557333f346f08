/*
 * Declares the single method every step queued in a worker's flow must implement.
 */
package com.calrovia.ble.device.flow;

import com.calrovia.ble.worker.operation.OperationState;

/**
 * One step of a worker's flow queue.
 */
public interface FlowStep {

	OperationState getOperationState();

}
