/*
 * Builds a support request from the user's message plus diagnostic details, then sends it one of
 * two ways. The details are the app version, hashed device identifiers, build fields, registration
 * status and optional logcat text. Without an e-mail fragment it hands the text to a mail app
 * through an ACTION_SEND intent; with one, it passes the text and the entered address to
 * SupportSubmitService. onCreate decides which fragments exist: the message fragment on every
 * first creation, and the e-mail fragment when a cached configuration flag is set or the device
 * reports the TV feature. Sending starts from a button before Honeycomb and from the action bar
 * item on Honeycomb and later. Text set through setExtraLogCat is appended at the end of the body.
 */
package com.soldevo.locale.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.soldevo.locale.EvernoteCheckLoaderCallbacks;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.DeviceIdentifiers;
import com.soldevo.locale.HashAlgorithm;
import com.soldevo.locale.HashUtils;
import com.soldevo.locale.Configuration2;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.SupportLoaderCallbacks;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.RegistrationChecker;
import com.soldevo.locale.RegistrationState;
import com.soldevo.locale.SupportClickListener;
import com.soldevo.locale.SupportEmailFragment;
import com.soldevo.locale.SupportSaveLoaderCallbacks;
import com.soldevo.locale.SupportMessageFragment;
import com.soldevo.locale.service.SupportSubmitService;

public final class SupportActivity extends FragmentActivity
{
    /**
     * Appended as the last line of the body; while setExtraLogCat has not been called it stays
     * null, which String.format prints as the text "null".
     */
    private String mExtraLogCat = null;
    
    /**
     * Each null argument just leaves that extra out, so getEmptyEmailIntent gets an intent
     * carrying only the action and the type.
     */
    private static Intent getArbitraryEmailIntent(final String emailAddress,
            final String subject, final String emailBody)
    {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc2822");

        if (null != emailAddress)
        {
            // EXTRA_EMAIL is read as a String array, hence the one-element array around the single
            // address.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] {emailAddress});
        }

        if (null != subject)
        {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        if (null != emailBody)
        {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        }

        return intent;
    }
    
    /**
     *
     * @param context The context.
     * @param message The user's message (never {@code null}).
     * @param logCatAddition Text appended at the end of the body (may be {@code null}).
     * @return The body of the support e-mail.
     */
    private static String getResponseEmailBody(final Context context,
            final String message, final String logCatAddition)
    {
        // The package lookup, installation ID, version, configuration and resource locale all use
        // this context, while the telephony identifier below uses the context passed in.
        final Context localeContext = LocaleHelper.getAppContext(context);

        // Get Locale's signature
        String signatureMD5 = "";
        try
        {
            // Each pass overwrites the value, so when several signatures exist only the hash of
            // the last one is kept; if the lookup or hashing fails, the field stays blank and the
            // body is still built.
            for (Signature signature : localeContext.getPackageManager().getPackageInfo(
                    localeContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures)
            {
                signatureMD5 = HashUtils.hash(signature.toCharsString(), HashAlgorithm.MD5);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Continue without the signature
        }
        catch (Exception e)
        {
            // Unusual problem computing MD5.  Continue.
        }

        // Identifiers are hashed with SHA-256 before they go into the body; a missing one becomes
        // the literal text "null" instead of being hashed.
        String sha256SerialHash = DeviceIdentifiers.getSerialNumber();
        if (null == sha256SerialHash)
        {
            sha256SerialHash = "null";
        }
        else
        {
            sha256SerialHash = HashUtils.hash(sha256SerialHash, HashAlgorithm.SHA256);
        }

        String sha256TelephonyHash = DeviceIdentifiers.getDeviceIdentifier(context);
        if (null == sha256TelephonyHash)
        {
            sha256TelephonyHash = "null";
        }
        else
        {
            sha256TelephonyHash = HashUtils.hash(sha256TelephonyHash, HashAlgorithm.SHA256);
        }

        final String installationId = DeviceIdentifiers.getInstallationId(localeContext);

        // Placeholders are filled by position, 17 in all, matching the 17 arguments in the
        // String.format call below, so adding or moving a line needs the same change there.
        final String emailFormat =
                  "%s"// user-entered message
                  + "\n\n\n\n" // trailing newlines
                  + "Locale version: %s (%d) \n"
                  + "Locale signature MD5: %s\n"
                  + "Telephony ID SHA-256: %s\n"
                  + "Serial number SHA-256: %s\n"
                  + "Installation ID: %s\n"
                  + "Status: %s\n"
                  // Resource configuration
                  + "Language: %s\n"
                  // Build
                  + "Manufacturer: %s\n"
                  + "Device: %s\n"
                  + "Model: %s\n"
                  + "Android Release: %s\n"
                  + "Android SDK: %d\n"
                  + "Android Build: %s\n"
                  + "Rooted: %b\n"
                  + "\n%s"; // extra logcat

        final String buildVersionString = PluginUtils.getVersionName(localeContext);
        final Configuration2 configuration = LocaleApplication.getCache(localeContext).getConfiguration();
        // The version code comes from an integer entry of the cached configuration; with no
        // configuration it is null, and the %d slot then prints "null".
        final Integer buildVersionCode = null == configuration ? null : Integer.valueOf(configuration.genericConfig.getInteger("lvMlH8bSWzmOqGoPSzusmtV4O"));

        // Status reads true if either of the two registration checks reports true.
        final boolean isRegisteredOrNeedsWarning = RegistrationState.isRegistered() || RegistrationChecker.isRegistered(localeContext);

        // The language line joins language and country with no separator, e.g. "en" and "US" give
        // "enUS".
        final String supportMessage = String.format(emailFormat, message,
                buildVersionString, buildVersionCode,
                signatureMD5, sha256TelephonyHash, sha256SerialHash, installationId,
                Boolean.toString(isRegisteredOrNeedsWarning),

                localeContext.getResources().getConfiguration().locale.getLanguage()
                        + localeContext.getResources().getConfiguration().locale.getCountry(),

                Build.MANUFACTURER, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT, Build.VERSION.INCREMENTAL, PluginUtils.isRooted(), logCatAddition);
        return supportMessage;
    }
    
    /**
     * Must run before a send for the text to be included; the value is returned unchanged.
     */
    public static String setExtraLogCat(SupportActivity installActivity, String logcat)
    {
        installActivity.mExtraLogCat  = logcat;
        return logcat;
    }
    
    /**
     * Lets other classes run the same send path as the action bar item.
     */
    public static void requestSend(SupportActivity installActivity)
    {
        installActivity.sendSupportRequest();

    }
    
    public static Intent getEmptyEmailIntent()
    {
        return getArbitraryEmailIntent(null, null, null);
        
    }
    
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        Object[] objects = {getIntent(), getIntent().getExtras() };
        
		setContentView(R.layout.activity_support);

		setTitle(R.string.support_title);

		final Button sendButton = (Button) findViewById(R.id.button1);
		// The button is used only before Honeycomb; from Honeycomb on, the menu inflated in
		// onCreateOptionsMenu carries the send item instead.
		if (!PluginUtils.isHoneycombOrLater())
		{
			sendButton.setOnClickListener(new SupportClickListener(this));
		}
		else
		{
			sendButton.setVisibility(View.GONE);
		}

		// Fragments are added only on first creation; on recreation the fragment manager restores
		// them, and adding them again would duplicate them.
		if (null == savedInstanceState)
		{

			// With a cached configuration whose flag is true, both the address and message
			// fragments are added; in every other case only the message fragment.
			final Configuration2 inAppPurchaseHook =
					LocaleApplication.getCache(getApplicationContext()).getConfiguration();
			
			if (null != inAppPurchaseHook)
			{
				if (inAppPurchaseHook.genericConfig.getBoolean(
						"kfb5ptAag88IDkcVpwYDJWhzK", false))
				{
					getSupportFragmentManager().beginTransaction()
							
							.add(R.id.frame_email,
									new SupportEmailFragment(),
									SupportEmailFragment.class.getName())
									
							.add(R.id.frame_message,
									new SupportMessageFragment(),
									SupportMessageFragment.class.getName())
							.commit();
				}
				else
				{
					getSupportFragmentManager().beginTransaction()
							
							.add(R.id.frame_message,
									new SupportMessageFragment(),
									SupportMessageFragment.class.getName())
							.commit();
				}

			}
			else
			{
				getSupportFragmentManager().beginTransaction()
						
						.add(R.id.frame_message,
								new SupportMessageFragment(),
								SupportMessageFragment.class.getName())
						.commit();
			}

		
			/*
			 * On Google TV, always prompt for an e-mail address.
			 */
			if (getPackageManager().hasSystemFeature("com.google.android.tv") && null == getSupportFragmentManager().findFragmentByTag(SupportEmailFragment.class.getName()))
			{
				// Devices reporting the TV feature get the address field, so their requests go to
				// SupportSubmitService instead of a mail app.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.frame_email,
								new SupportEmailFragment(),
								SupportEmailFragment.class.getName())
						.commit();
			}
		}
		
			// Runs on every creation; initLoader keeps an existing loader with the same ID and
			// attaches the new callbacks, so the three distinct IDs 0, 2 and 1 keep the loaders
			// apart.
			getSupportLoaderManager().initLoader(0 , null,  new SupportSaveLoaderCallbacks(this));
			getSupportLoaderManager().initLoader(2 , null,  new SupportLoaderCallbacks(this, (byte) 0));
			getSupportLoaderManager().initLoader(1 , null,  new EvernoteCheckLoaderCallbacks(this));
		
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
	    super.onCreateOptionsMenu(menu);

	    if (PluginUtils.isHoneycombOrLater())
	    {
	        getMenuInflater().inflate(R.menu.support, menu);
	    }

	    // The up arrow shown here is handled in onMenuItemSelected, which closes the screen
	    // without sending.
	    if (PluginUtils.isJellyBeanOrLater())
	    {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	    
	    return true;
	}
	
	@Override
	public final boolean onMenuItemSelected(final int featureId, final MenuItem item)
	{
	    final boolean rval;
	    // Returning true marks the item as handled; other items return false.
	    if (PluginUtils.isHoneycombOrLater()
	            && android.R.id.home == item.getItemId())
	    {
	        finish();
	        rval = true;
	    }
	    else if (R.id.menu_send == item.getItemId())
	    {
	    	sendSupportRequest();
	        rval = true;
	    }
	    else
	    {
	        rval = false;
	    }
	    
	    return rval;
	}
	
	/**
	 * If there is no e-mail fragment, the body is built here and handed to a mail app. If there is
	 * one, the same body goes to SupportSubmitService along with the address.
	 */
	private void sendSupportRequest()
	{
		// Whether this fragment exists chooses the path: a mail app when it is absent, the submit
		// service when it is present.
		final SupportEmailFragment emailFragment = (SupportEmailFragment) getSupportFragmentManager()
				.findFragmentByTag(SupportEmailFragment.class.getName());

		if (null == emailFragment)
		{
			/*
			 * No e-mail address field, so hand the message to a mail app.
			 */
			final String supportMessage = ((SupportMessageFragment) getSupportFragmentManager()
					.findFragmentByTag(SupportMessageFragment.class.getName()))
							.validateMessage();
			
			Object[] os = { supportMessage };
			
			// A null result means the message failed validation, so nothing is sent and the screen
			// stays open.
			if (null != supportMessage)
			{
				
				final Intent intent = getArbitraryEmailIntent(getString(R.string.support_email_address), "Locale", getResponseEmailBody(getApplicationContext(),
						supportMessage, mExtraLogCat));
				
				// NEW_TASK opens the mail app in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// When no app handles the intent, startActivity throws, and the toast takes its
				// place.
				try
				{
					startActivity(intent);
				}
				catch (final Exception e)
				{
					/*
					 * Fine, no mail support
					 */
					
					Toast.makeText(
							getApplicationContext(),
							R.string.soldevo_locale_application_not_available,
							Toast.LENGTH_LONG).show();
				}
				
				// The screen closes whether or not a mail app was found.
				finish();
			}
		}
		else
		{
			final String userAddress = emailFragment.saveEmail();
			
			final String supportMessage =
					((SupportMessageFragment) getSupportFragmentManager()
							.findFragmentByTag(SupportMessageFragment.class.getName()))
							.validateMessage();
			
			Object[] values = { userAddress, supportMessage };
			
			// Both the address and the message must be valid; if either is null the screen stays
			// open and nothing is sent.
			if (null != userAddress
					&& null != supportMessage)
			{
				SupportSubmitService.start(getApplicationContext(), userAddress, "Locale", getResponseEmailBody(getApplicationContext(),
						supportMessage, mExtraLogCat));
				
				finish();
			}
		}
	}
	
}
