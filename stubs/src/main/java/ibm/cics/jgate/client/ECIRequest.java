/*
 * Stand-in for the CICS Transaction Gateway Java client (ctgclient.jar), which no package
 * registry serves: an External Call Interface request that runs a program in a CICS region with
 * a COMMAREA.
 */
package ibm.cics.jgate.client;

public class ECIRequest extends GatewayRequest {
	/** Return code: no CICS region could be reached. */
	public static final int ECI_ERR_NO_CICS = -3;
	/** Return code: the program abended (or was not found); Abend_Code tells why. */
	public static final int ECI_ERR_TRANSACTION_ABEND = -7;

	public int Call_Type;
	public String Server;
	public String Userid;
	public String Password;
	public String Program;
	public String Transid;
	public byte[] Commarea;
	public int Commarea_Length;
	public int Extend_Mode;
	public int Luw_Token;
	public int Message_Qualifier;
	public String Abend_Code;
	public Callbackable Callback;

	public ECIRequest(int callType, String server, String userid, String password, String program, String transid,
			byte[] commarea, int commareaLength, int extendMode, int luwToken, int messageQualifier, Callbackable callback) {
		Call_Type = callType;
		Server = server;
		Userid = userid;
		Password = password;
		Program = program;
		Transid = transid;
		Commarea = commarea;
		Commarea_Length = commareaLength;
		Extend_Mode = extendMode;
		Luw_Token = luwToken;
		Message_Qualifier = messageQualifier;
		Callback = callback;
	}

	public int getExtendMode() {
		return Extend_Mode;
	}
}
