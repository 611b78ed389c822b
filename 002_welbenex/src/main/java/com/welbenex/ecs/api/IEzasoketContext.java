package com.welbenex.ecs.api;

/**
 * The sockets of one program as CALL 'EZASOKET' uses them: descriptors, and ERRNO values as results.
 */
public interface IEzasoketContext {
	/**
	 * Returns a new descriptor; failure is an exception, not an ERRNO result.
	 */
	int getSocket() throws Exception;
	/**
	 * Like the other calls, returns an ERRNO value.
	 */
	int closeSocket(int descriptor);
	int connectSocket(int descriptor, IDatatype name);
	int getHostByName(String host, IDatatype hostent);
	int getHostId(IDatatype retcode);
	int recvFromSocket(int descriptor, int nBytes, IDatatype buffer, IDatatype retcode);
	int writeToSocket(int descriptor, int nBytes, IDatatype buffer, IDatatype retcode);
	int select(Object[] params);
}
