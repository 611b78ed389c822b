/*
 * Stand-in for the CICS Transaction Gateway Java client (ctgclient.jar), which no package
 * registry serves: the base of the requests a JavaGateway flows.
 */
package ibm.cics.jgate.client;

public abstract class GatewayRequest {
	int rc;

	/** @return the return code of the request, 0 or a negative ECI error */
	public int getRc() {
		return rc;
	}
}
