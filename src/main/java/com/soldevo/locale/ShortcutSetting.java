/*
 * Launches either an app's main activity or a stored intent URI, with the choice made by a type
 * string in the setting Bundle. fire first runs checkBundle and turns any BundleException into a
 * RuntimeException. For "app" it builds an Intent from a package and class name, and for
 * "shortcut" it parses the stored URI. A failed launch is shown to the user as a long toast and is
 * not thrown. getInstance lazily creates one shared instance under the class lock, and isSupported
 * lets a config boolean override the inherited answer.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldevo.locale.ui.activities.ShortcutSettingActivity;

/**
 * Setting that launches an app or a shortcut.
 */
public final class ShortcutSetting extends AbstractSetting
{
	/*
	 * This is a singleton class.
	 */

	private static ShortcutSetting instance = null;

	/**
	 * Creates a new instance of ShortcutSetting. There is only ever one instance of this
	 * Setting.
	 * 
	 * @param presentationName The user-visible name of this Setting in Locale's list of
	 *            Settings.
	 */
	private ShortcutSetting(final String presentationName)
	{
		// The editor activity's class name is handed to the parent along with the visible name.
		super(presentationName, ShortcutSettingActivity.class.getName());
	}

	/**
	 * @param presentationName The user-visible name of this Setting in Locale's list of
	 *            Settings. Only used when the instance is first created.
	 * @return Returns the singleton instance of the Setting
	 */
	public static synchronized ShortcutSetting getInstance(
			final String presentationName)
	{
		// Only the first caller's name is used; later calls get the existing instance whatever
		// name they pass.
		if (null == instance)
			instance = new ShortcutSetting(
					presentationName);
		return instance;
	}

	/**
	 * Launches the app or shortcut stored in the state.
	 * 
	 * @param settingState The state specified in
	 *            {@link com.soldevo.locale.ui.activities.ShortcutSettingActivity}.
	 */
	@Override
	public final void fire(final Context context,
			final Bundle settingState)
	{
		try
		{
			// Checking first means every extra read below is present and non-empty for its type.
			checkBundle(settingState);
		}
		catch (BundleException e)
		{
			// fire does not declare BundleException, so an invalid state is rethrown unchecked and
			// fails the call.
			throw new RuntimeException(e);
		}

		final String type = settingState
				.getString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE");
		// Putting the literal first avoids a NullPointerException on the type; checkBundle already
		// rejects any other value.
		if ("app".equals(type))
		{
			final Intent appIntent = new Intent(Intent.ACTION_MAIN)
					.setClassName(
							settingState
									.getString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE"),
							settingState
									.getString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS"));
			// setFlags replaces all flags on this fresh Intent, and NEW_TASK is needed to start an
			// activity from a non-activity Context.
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION
					| Intent.FLAG_FROM_BACKGROUND);
			try
			{
				context.startActivity(appIntent);
			}
			catch (final Exception e)
			{
				// Catching Exception covers ActivityNotFoundException, for example when the stored
				// package is no longer installed.
				Toast.makeText(
						context,
						context.getString(R.string.soldevo_locale_application_not_available),
						Toast.LENGTH_LONG).show();
			}
		}
		else if ("shortcut".equals(type))
		{
			try
			{
				// A URISyntaxException from parsing is caught below and reported with the same
				// toast as a failed launch.
				final Intent shortcutIntent = Intent
						.parseUri(
								settingState
										.getString("com.soldevo.locale.setting.shortcut.extra.STRING_INTENT_URI"),
								0);
				// addFlags is used here, not setFlags, so flags already carried in the parsed URI
				// are kept.
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_USER_ACTION
						| Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(shortcutIntent);
			}
			catch (final Exception e)
			{
				Toast.makeText(
						context,
						context.getString(R.string.soldevo_locale_application_not_available),
						Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void checkBundle(final Bundle settingState)
			throws BundleException
	{
		// The parent's checks run before any key is read here.
		super.checkBundle(settingState);

		/*
		 * Check the type extra first
		 */
		if (!settingState
				.containsKey("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE"))
		{
			throw new BundleException(String.format("Bundle must contain extra %s", //$NON-NLS-1$
					"com.soldevo.locale.setting.shortcut.extra.STRING_TYPE"));
		}
		final String type = settingState
				.getString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE");

		// containsKey can be true while getString returns null, when the stored value is null or
		// not a String.
		if (type == null)
		{
			throw new BundleException(
					String.format(
							"Bundle extra %s is either null or the wrong type", //$NON-NLS-1$
							"com.soldevo.locale.setting.shortcut.extra.STRING_TYPE"));
		}
		if ("app".equals(type))
		{

			if (!settingState
					.containsKey("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE"))
			{
				throw new BundleException(
						String.format(
								"Bundle must contain extra %s", //$NON-NLS-1$
								"com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE")); //$NON-NLS-1$
			}

			if (!settingState
					.containsKey("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS"))
			{
				throw new BundleException(
						String.format(
								"Bundle must contain extra %s", //$NON-NLS-1$
								"com.soldevo.locale.setting.shortcut.extra.STRING_CLASS")); //$NON-NLS-1$
			}
	
			// Exactly the type, package and class keys are allowed, so any fourth key fails here.
			if (settingState.keySet().size() != 3)
			{
				throw new BundleException(
						String.format(
								"bundle must contain 1 key, but currently contains %d keys: %s", //$NON-NLS-1$
								settingState.keySet().size(),
								settingState.keySet().toString()));

			}

			// isEmpty rejects both null (e.g. an Integer stored under the key) and an empty
			// string.
			if (TextUtils
					.isEmpty(settingState
							.getString("com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE")))
			{
				throw new BundleException(
						String.format(
								"bundle extra %s appears to be null or empty.  It must be a non-empty string", //$NON-NLS-1$
								"com.soldevo.locale.setting.shortcut.extra.STRING_PACKAGE")); //$NON-NLS-1$
			}

			if (TextUtils
					.isEmpty(settingState
							.getString("com.soldevo.locale.setting.shortcut.extra.STRING_CLASS")))
			{
				throw new BundleException(
						String.format(
								"bundle extra %s appears to be null or empty.  It must be a non-empty string", //$NON-NLS-1$
								"com.soldevo.locale.setting.shortcut.extra.STRING_CLASS")); //$NON-NLS-1$
			}
		}
		else if ("shortcut".equals(type))
		{
			if (!settingState
					.containsKey("com.soldevo.locale.setting.shortcut.extra.STRING_INTENT_URI"))
			{
				throw new BundleException(
						String.format(
								"Bundle must contain extra %s", //$NON-NLS-1$
								"com.soldevo.locale.setting.shortcut.extra.STRING_INTENT_URI")); //$NON-NLS-1$
			}
			// Only the type and URI keys may be present for a shortcut.
			if (settingState.keySet().size() != 2)
			{
				throw new BundleException(
						String.format(
								"bundle must contain 1 key, but currently contains %d keys: %s", //$NON-NLS-1$
								settingState.keySet().size(),
								settingState.keySet().toString()));

			}

			if (TextUtils
					.isEmpty(settingState
							.getString("com.soldevo.locale.setting.shortcut.extra.STRING_INTENT_URI")))
			{
				throw new BundleException(
						String.format(
								"bundle extra %s appears to be null or empty.  It must be a non-empty string", //$NON-NLS-1$
								"com.soldevo.locale.setting.shortcut.extra.STRING_INTENT_URI")); //$NON-NLS-1$
			}
		}
		else
		{
			// Any other type value, for example "widget", is rejected here and named in the
			// message.
			throw new BundleException(
					String.format(
							"Bundle extra %s=%s is an unrecognized type", //$NON-NLS-1$
							"com.soldevo.locale.setting.shortcut.extra.STRING_TYPE", type));
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A boolean in the app's config overrides the default.
	 */
	@Override
	public final boolean isSupported(final Context context)
	{
		if (null == context)
			throw new IllegalArgumentException(
					"context cannot be null"); //$NON-NLS-1$

		// The override is read from the application's cached configuration.
		final GenericConfig config = LocaleApplication.getCache(
				context)
				.getConfiguration().genericConfig;

		boolean supported;

		// When the key holds a boolean, that stored value decides the result; otherwise the
		// parent's default applies.
		if (config
				.hasBoolean("3SQNm9MrEMHrYIcDFwphAaejv"))
		{
			supported = config
					.getBoolean("3SQNm9MrEMHrYIcDFwphAaejv",
							true);

			final Object[] logArgs = new Object[]
			{ supported };
		}
		else
			supported = super.isSupported(context);

		return supported;
	}
}
