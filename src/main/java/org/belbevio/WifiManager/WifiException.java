/*
 * Plain checked exception with an optional message string.
 */
package org.belbevio.WifiManager;

public class WifiException extends Exception
{
	public WifiException()
	{
	}
	
	public WifiException(String error)
	{
		super(error);
	}
}
