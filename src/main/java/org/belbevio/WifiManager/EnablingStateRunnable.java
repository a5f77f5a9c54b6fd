package org.belbevio.WifiManager;

/**
 * Forwards run() to the activity's showSpinnerGroup method.
 * The activity stays referenced until this is dropped.
 */
final class EnablingStateRunnable implements Runnable
{
	private final ApStateWidgetConfigActivity activity;

	// Constructor

	EnablingStateRunnable(ApStateWidgetConfigActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.showSpinnerGroup();
	}
}
