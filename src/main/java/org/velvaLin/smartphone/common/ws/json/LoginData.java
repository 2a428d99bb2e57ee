package org.velvaLin.smartphone.common.ws.json;

/**
 * Sign-in and device lookup request: username, password (or social token), type, device id and
 * provider, all through the RequestData setters and putInt.
 */
public class LoginData extends RequestData
{
	/**
	 * Adds no fields or checks of its own beyond those of RequestData.
	 */
	public LoginData()
	{
		super();
	}
}
