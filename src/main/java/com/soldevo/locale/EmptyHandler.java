/*
 * Handler subclass that passes every message to Handler's default handling.
 */
package com.soldevo.locale;

import android.os.Handler;
import android.os.Message;

final class EmptyHandler extends Handler
{
	@Override
	public void handleMessage(Message message)
	{
		super.handleMessage(message);
	}
}
