package com.soldevo.locale;

import com.soldevo.locale.service.SituationService;

/**
 * Calls {@link SituationService} with the application context, off the main thread.
 */
final class UnlicensedServiceStarter implements Runnable
	{
		private UnlicensedDialogFragment fragment;

		UnlicensedServiceStarter(UnlicensedDialogFragment fragment)
			{
				this.fragment = fragment;
			}

		@Override
		public void run()
			{
				// Runs off the main thread. The fragment must still have an activity here, or
				// getActivity() returns null.
				SituationService.disableComponents(fragment.getActivity().getApplicationContext());
			}
	}
