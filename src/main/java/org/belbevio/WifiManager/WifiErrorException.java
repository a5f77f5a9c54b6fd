/*
 * Checked exception that carries an ErrorInfo; every constructor funnels into the last one, which
 * copies the info's message into the exception message.
 */
package org.belbevio.WifiManager;

public class WifiErrorException extends Exception
{
	ErrorInfo info;
	
	public WifiErrorException(int msgId, String msg)
	{
		this(new ErrorInfo(msgId, msg));
	}
	
	public WifiErrorException(int msgId, String msg, Exception cause)
	{
		this(new ErrorInfo(msgId, msg), cause);
	}
	
	public WifiErrorException(ErrorInfo info)
	{
		this(info, null);
	}
	
	public WifiErrorException(ErrorInfo info, Exception cause)
	{
		// info must be non-null here, since its getMessage is called before the field is set.
		super(info.getMessage(), cause);
		this.info = info;
	}

	public ErrorInfo getInfo()
	{
		return this.info;
	}
}
