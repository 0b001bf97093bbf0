/*
 * Shows a survey card on the home screen, but only once three loaders have reported and a series
 * of further checks pass. onActivityCreated starts loaders 0, 1 and 2 and hides the fragment
 * straight away. Each loader's callbacks set one of the three Boolean fields and then call
 * evaluateSurveyConditions, which shows the fragment only when everything holds. Clicking either
 * button records the answer, opens a matching dialog, stores a dismissed flag in preferences and
 * removes the fragment. The stored flag is what SurveyDismissedLoaderCallbacks later reads back.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Shows a card that surveys the user.
 */
public final class HomeSurveyFragment extends
	TrackedFragment implements
	View.OnClickListener
{
	/**
	 * true if application is licensed
	 */
	/* package */Boolean isLicensed = null;

	/**
	 * true if survey was dismissed.
	 */
	/* package */Boolean surveyDismissed = null;

	/**
	 * true if there is at least one situation.
	 */
	/* package */Boolean hasSituations = null;

	/**
	 * Called by each loader callback. Once all three loaders have reported and every
	 * condition for the survey holds, commits the survey's fragment transaction.
	 */
	@SuppressWarnings("nls")
	/* package */static void evaluateSurveyConditions(final HomeSurveyFragment fragment)
	{
		// A null field means its loader has not reported yet, so nothing happens until all three
		// are set. The && chain short-circuits left to right, so the signature, hook, locale and
		// connectivity checks run only after the three flags already favour showing. Locale is
		// compared by language code alone, so a French locale for any country passes.
		if (null != fragment.isLicensed && null != fragment.surveyDismissed
				&& null != fragment.hasSituations
				&& fragment.isLicensed.booleanValue()
				&& !fragment.surveyDismissed.booleanValue()
				&& fragment.hasSituations.booleanValue()
				&& isGenuineSignature(fragment.getActivity().getApplicationContext())
				&& false == HookCheckFragment.isHookPresent(fragment.getActivity().getApplicationContext())
				&& false == HookDetectionFragment.detectHook()
				&& false == SignatureCheckFragment.hasUntrustedSignature(fragment.getActivity().getApplicationContext())
				&& (Locale.ENGLISH.getLanguage().equals(fragment.getResources().getConfiguration().locale.getLanguage())
						|| Locale.FRENCH.getLanguage().equals(fragment.getResources().getConfiguration().locale.getLanguage())
						|| Locale.JAPANESE.getLanguage().equals(fragment.getResources().getConfiguration().locale.getLanguage()))
				&& ConnectivityChecker.hasInternet(fragment.getActivity().getApplicationContext()))
		{
			// The gate depends on the platform version. Gingerbread or later compares the current
			// time with PluginUtils.getLastUpdateTime; older versions read a stored counter
			// instead.
			if (PluginUtils.isGingerbreadOrLater())
			{
				// one week in milliseconds
				if (System.currentTimeMillis() - PluginUtils.getLastUpdateTime(fragment.getActivity().getApplicationContext()) > 604800000L)
				{
					// This undoes the hide from onActivityCreated. commitAllowingStateLoss does
					// not throw if the activity state has already been saved, which can happen
					// when a loader result arrives late.
					fragment.getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
				}
			}
			else
			{
				// The counter lives in the installation preferences file and reads as 0 when it is
				// absent. It must exceed 15, so a stored value of 16 or more shows the card.
				final SharedPreferences preferences =
						LocaleHelper.getPreferences(fragment.getActivity().getApplicationContext(), "com.soldevo.locale.preferences.installation");
				LocaleHelper.validatePreferenceKey("com.soldevo.locale.preferences.installation", "C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW");
				if (preferences.getInt("C4b6EzLuZxxH4oqvs1Z6zlxOj5THhW", 0) > 15)
				{
					fragment.getFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
				}
			}
		}
	}
	
	/**
	 * Detects whether the APK is signed with one of the two known certificates.
	 * 
	 * @param appContext Application Context.
	 * @return true if the APK is signed with a known certificate or carries no
	 *         signature at all.
	 */
	@SuppressWarnings("nls")
	private static boolean isGenuineSignature(final Context appContext)
	{
		// Asking about the application's own package name is expected to find the package. A
		// NameNotFoundException is therefore turned into an AssertionError rather than a false
		// result.
		try
		{
			final Signature[] signatures = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

			// Only the first signature is compared. An empty signature array skips the comparison
			// and returns true.
			if (signatures.length > 0)
			{
				// toCharsString renders the certificate bytes as a hex string, which is the form
				// the embedded constants are stored in.
				final String publicKeyCertificate = signatures[0].toCharsString();

				// The match must be exact string equality with one of the two embedded hex
				// strings. Any other first signature falls through to return false.
				if ("30820261308201caa00302010202044aa40760300d06092a864886f70d01010505003075310b3009060355040613025553311630140603550408130d4d617373616368757365747473311230100603550407130943616d6272696467653120301e060355040a131774776f20666f72747920666f757220612e6d2e204c4c43311830160603550403130f436172746572204a65726e6967616e301e170d3039303930363139303235365a170d3339303833303139303235365a3075310b3009060355040613025553311630140603550408130d4d617373616368757365747473311230100603550407130943616d6272696467653120301e060355040a131774776f20666f72747920666f757220612e6d2e204c4c43311830160603550403130f436172746572204a65726e6967616e30819f300d06092a864886f70d010101050003818d003081890281810092561b59c7b64429c64cf69cd747cef2b956bb4d332f026b9bf51fedb1d27751b6c30e9cff365d22ca170a6de5a84fb9b0f3d47f94f2c9f1bab93763f40e4dfa01447fb1b55887284e837f0e5f82ac1ccfe4f2621569aac7c3f439b2751dc34f790aea99dd41a00048792267c720931f572c955380aa4104f59c336e9966c66f0203010001300d06092a864886f70d01010505000381810041b250f2c30e39110143b1bd655099491f4d5af085ba4dd6bc4b996b9cbb1a1cea4260cd3c17542890e28401832d5b3f0a8e25417485a9e0fb70e7d76b28e9cfce94667835d5b3f95deebc6415e2dc1a7b62db36f974b1d0ff6ecf964af22d2d1ed0f14dfbd14a37538539682a7cde0cac6f6aff3e3e0e2b142d9d9172e4418f".equals(publicKeyCertificate))
				{
					return true;
				}

				else if ("308201e53082014ea00302010202044e7fc040300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303932353233353835365a170d3431303931373233353835365a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100cc17a34553458839bd7caee3bb92ac7d402b13d863a981815221a106d3716f3aa0b1739f14ec1b49dd77de4d990599fb2ce2c49f4d42bd74722a896a9891c04abb4dd7184f89d08f3035ec77d8b68bafc70e55bb5b0d467500873f73c791b4b67461ce25a7ee2c2995cc35975d64055519d32e80f820f71000c6796a3ce3597f0203010001300d06092a864886f70d0101050500038181001dc06fc63301169ba3544453d8864b23072f4180824cdcc77e51b0dac7734466238ccd8c8498e72eea0af694ab2a74b3ac81305cd15bb1b7f86f9b2b9b97d990904c3a5332b546e45ae7e1653ae6d6c39c3bb72f34f5dffed0f07462d2abe0a81c526708ad03d329c2c3ce250142c7cafc51e414eed5e61a6290f0f141df2356".equals(publicKeyCertificate))
				{
					return true;
				}

				return false;
			}

			return true;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Passing false for attachToRoot leaves attaching the view to the container to the fragment
	 * manager.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_activity_home_survey, container, false);
	}
	
	@SuppressWarnings("nls")
	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Both buttons share this fragment as their listener, and onClick tells them apart by view
		// id.
		view.findViewById(R.id.button1).setOnClickListener(this);
		view.findViewById(R.id.button2).setOnClickListener(this);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// These loader ids must match the single case label each callbacks class accepts (0, 1 and
		// 2), or createResult throws an AssertionError.
		getLoaderManager().initLoader(0, null, new SurveyDismissedLoaderCallbacks(this));
		getLoaderManager().initLoader(1, null, new LicenseLoaderCallbacks(this));
		getLoaderManager().initLoader(2, null, new SituationCountLoaderCallbacks(this));
		
		// The card starts hidden, so it appears only if evaluateSurveyConditions later shows it.
		getFragmentManager().beginTransaction().hide(this).commit();
	}

	@SuppressWarnings("nls")
	@Override
	public final void onClick(final View v)
	{
		switch(v.getId()) {
		case R.id.button1:
			// button1 is recorded as "Good" and button2 as "Bad", each under the same event name.
			this.trackEventPair("Home: Click survey", "Result", "Good");
			(new SurveyPositiveDialogFragment()).show(getFragmentManager(), SurveyPositiveDialogFragment.class.getName());
            break;
		case R.id.button2:
			this.trackEventPair("Home: Click survey", "Result", "Bad");
			(new SurveyNegativeDialogFragment()).show(getFragmentManager(), SurveyNegativeDialogFragment.class.getName());
            break;
        default:
            // IGNORED
		}
		
		// dispatch runs after the switch for every click, including ids that match no case.
		this.tracker.dispatch();
		
        // This writes true under the same key that SurveyDismissedLoaderCallbacks reads with a
        // default of FALSE. On later launches surveyDismissed is therefore true and
        // evaluateSurveyConditions never shows the card again.
        LocaleHelper.putBooleanPreference(getActivity().getApplicationContext(), "com.soldevo.locale.preferences.main", "GgHms2BWvCZ57ZpSHV2xS41jleeYSj", true);
		// The fragment removes itself whichever button was clicked.
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
