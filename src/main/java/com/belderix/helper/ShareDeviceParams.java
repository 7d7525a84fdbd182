package com.belderix.helper;

/**
 * Parameters for adding a shared device by its verification code
 */
public class ShareDeviceParams {
	/**
	 * No constructor: any field left unset stays null, 0 or false.
	 */
	public String bindvercode;
	public int role;
	public String bindingtype;
	public boolean iscallback;
	public String deviceid;
	public String devicepw;
}
