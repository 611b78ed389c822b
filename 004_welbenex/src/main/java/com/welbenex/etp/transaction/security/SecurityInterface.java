package com.welbenex.etp.transaction.security;

/**
 * Interface for security checking within the ETP Enterprise Transaction Engine (ETE). Each security module must implement an object that in implements
 * the methods of this interface according to the specifications below.
 * 
 */
public interface SecurityInterface
{

	/**
	 * REQUEST(READ) on SECURITY command
	 */
	int REQUEST_READ = 0xFFFFFF01;

	/**
	 * REQUEST(UPDATE) on SECURITY command
	 */
	int REQUEST_UPDATE = 0xFFFFFF02;

	/**
	 * REQUEST(CONTROL) on SECURITY command
	 */
	int REQUEST_CONTROL = 0xFFFFFF04;

	/**
	 * REQUEST(ALTER) on SECURITY command
	 */
	int REQUEST_ALTER = 0xFFFFFF08;

	
	
	/** 
	 * Method to authenticate a user, i.e., verify the password supplied is correct for the user specified.
	 * 
	 * @param userid the userid to be authenticated
	 * @param password the password that correctly authenticates the supplied user
	 * @return true if the user specified is authenticated, otherwise false if user is not authenticated
	 * @throws IllegalArgumentException|SecurityException when the supplied userid or password is null or invalid
	 */
	boolean authenticate(String userid, char[] password) throws IllegalArgumentException, SecurityException;

	/** 
	 * Method to determine if a user can alter a resource of a given type.
	 * 
	 * @param userid the userid to be checked
	 * @param resourceType the type of resource requested to be altered
	 * @param resource the resource requested to be altered by the specified user
	 * @return true if the user specified can alter the requested resouce, otherwise false
	 * @throws IllegalArgumentException|SecurityException when the supplied userid, resource, or resourceType is null or invalid
	 */
	boolean canAlter(String userid, String resourceType, String resource) throws IllegalArgumentException, SecurityException;
	
	/** 
	 * Method to determine if a user can control access to a resource of a given type.
	 * 
	 * @param userid the userid to be checked
	 * @param resourceType the type of resource requested to be controlled
	 * @param resource the resource requested to be controlled by the specified user
	 * @return true if the user specified can control the access to the requested resouce, otherwise false
	 * @throws IllegalArgumentException|SecurityException when the supplied userid, resource, or resourceType is null or invalid
	 */
	boolean canControl(String userid, String resourceType, String resource) throws IllegalArgumentException, SecurityException;
	
	/** 
	 * Method to determine if a user can read a resource of a given type.
	 * 
	 * @param userid the userid to be checked
	 * @param resourceType the type of resource requested to be read
	 * @param resource the resource requested to be read by the specified user
	 * @return true if the user specified can read the requested resouce, otherwise false
	 * @throws IllegalArgumentException|SecurityException when the supplied userid, resource, or resourceType is null or invalid
	 */
	boolean canRead(String userid, String resourceType, String resource) throws IllegalArgumentException, SecurityException;
	
	/** 
	 * Method to determine if a user can update a resource of a given type.
	 * 
	 * @param userid the userid to be checked
	 * @param resourceType the type of resource requested to be updated
	 * @param resource the resource requested to be updated by the specified user
	 * @return true if the user specified can update the requested resouce, otherwise false
	 * @throws IllegalArgumentException|SecurityException when the supplied userid, resource, or resourceType is null or invalid
	 */
	boolean canUpdate(String userid, String resourceType, String resource) throws IllegalArgumentException, SecurityException;
	
	/** 
	 * Method to determine if a user is a member of a particular security group.
	 * 
	 * @param userid the userid to be checked
	 * @param group the security group to be checked
	 * @return true if the user specified is a member of the specied group, otherwise false
	 * @throws IllegalArgumentException when the supplied userid or group is null or invalid
	 */
	boolean isMemberOfGroup(String userid, String group) throws IllegalArgumentException;
 
	/** 
	 * Method to change the password for a user.
	 * 
	 * @param userid the userid whose password is to be changed
	 * @param password the old password that correctly authenticates the user
	 * @param newPassword the new password that the specified the user wants to use
	 * @return a {@link SecurityCommandResponse} object describing the status of the command processed
	 */
	SecurityCommandResponse changePassword(String userid, char[] password, char[] newPassword);

	/** 
	 * Method to verify the password for a user.
	 * 
	 * @param userid the userid whose password is to be verified
	 * @param password the password that correctly authenticates the user
	 * @return a {@link SecurityCommandResponse} object describing the status of the command processed
	 */
	SecurityCommandResponse verifyPassword(String userid, char[] password);

	/**
	 * Method to query access to a resource.
	 * 
	 * @param resource the name of the resource to be queried
	 * @param resourceType the type of resource
	 * @param reqId the eight bit mask used to determine what level of access to check 
	 *         (either {@link #REQUEST_READ}, {@link #REQUEST_UPDATE}, {@link #REQUEST_CONTROL}, or {@link #REQUEST_ALTER}).
	 * @return a {@link SecurityCommandResponse} object describing the access checked per reqId specified
	 */
	SecurityCommandResponse querySecurity(String resource, String resourceType, int reqId);

	/**
	 * Method to query access to a resource.
	 * 
	 * @param resource the name of the resource to be queried
	 * @param resourceType the type of resource
	 * @param reqId1 the eight bit mask used to determine what level of access to check 
	 *         (either {@link #REQUEST_READ}, {@link #REQUEST_UPDATE}, {@link #REQUEST_CONTROL}, or {@link #REQUEST_ALTER}).
	 * @param reqId2 a second request identifier
	 * @return a {@link SecurityCommandResponse} object describing the access checked per reqId specified
	 */
	SecurityCommandResponse querySecurity(String resource, String resourceType, int reqId1,	int reqId2);

	/**	Method that returns a {@link SecurityCommandResponse} object after rebuilding security
	 * @return a {@link SecurityCommandResponse} object
	 */
	SecurityCommandResponse performSecurityRebuild();

	/** 
	 * Method that returns the Accessor Environment Element (ACEE) associated with the 
	 * currently signed on user, to be used to create a subprocess that runs as the user.
	 * 
	 * @return the ACEE as a byte array
	 */
	byte[] getACEE();

}
