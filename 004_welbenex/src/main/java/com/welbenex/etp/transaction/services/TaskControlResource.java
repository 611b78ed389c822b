package com.welbenex.etp.transaction.services;

import java.io.Serializable;

/**
 * Counts nested holds on a named resource by one task. The count starts at 1, enq adds a hold, and
 * deq removes one and returns true once the count is zero or below. Both methods are synchronized,
 * so concurrent callers see consistent counts.
 */
class TaskControlResource implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String name;
	private int counter;
	private int taskNumber;
	
	public TaskControlResource(String name, int taskNumber) {
		this.name = name;
		this.taskNumber = taskNumber;
		counter = 1;
	}
	
	public int getTaskNumber() {
		return taskNumber;
	}
	
	@Override
	public String toString() {
		return name + "(" + taskNumber + "): " + counter;
	}
	
	public synchronized void enq() {
		counter++;
	}
	
	public synchronized boolean deq() {
		counter--;
		return counter <= 0? true: false;
	}

}
