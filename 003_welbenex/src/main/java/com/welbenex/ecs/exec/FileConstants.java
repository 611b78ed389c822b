package com.welbenex.ecs.exec;

/**
 * Open modes, START conditions and file status values of the runtime's files. A status is kept as
 * an int; a negative value returned by the storage layer means the same status as its magnitude
 * (-23 is status 23).
 */
public interface FileConstants {
	int OPEN_INPUT = 1, OPEN_OUTPUT = 2, OPEN_IO = 3, OPEN_EXTEND = 4;

	int START_EQUAL = 0, START_GREATER = 1, START_NOT_LESS = 2;

	/**
	 * Each value is the two-digit FILE STATUS as a number: 0 is "00", 2 is "02" and 10 is "10".
	 */
	int STATUS_OK = 0, STATUS_DUPLICATE_OK = 2, STATUS_AT_END = 10, STATUS_DUPLICATE = 22, STATUS_NOT_FOUND = 23,
			STATUS_PERMANENT = 30, STATUS_NO_FILE = 35, STATUS_CONFLICT = 39, STATUS_OPEN = 41, STATUS_NOT_OPEN = 42,
			STATUS_NO_CURRENT = 43, STATUS_NO_NEXT = 46, STATUS_NOT_READABLE = 47, STATUS_NOT_WRITABLE = 48,
			STATUS_NOT_IO = 49, STATUS_RECORD_LOCKED = 51, STATUS_FILE_LOCKED = 61, STATUS_UNAVAILABLE = 93;
}
