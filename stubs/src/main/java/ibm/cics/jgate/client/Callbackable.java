/*
 * Stand-in for the CICS Transaction Gateway Java client (ctgclient.jar), which no package
 * registry serves: the callback of an ECI request, with only the members the runtime calls.
 */
package ibm.cics.jgate.client;

public interface Callbackable extends Runnable {
	/** Receives the request once its reply is in. */
	void setResults(GatewayRequest request);
}
