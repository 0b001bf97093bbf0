package com.soldevo.locale;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.soldevo.locale.conditions.BatteryConditionFactory;
import com.soldevo.locale.conditions.PluginConditionFactory;
import com.soldevo.locale.ui.activities.BatteryConditionActivity;
import com.soldevo.locale.ui.activities.BluetoothSettingActivity;
import com.soldevo.locale.ui.activities.CalendarConditionActivity;
import com.soldevo.locale.ui.activities.ContactConditionActivity;
import com.soldevo.locale.ui.activities.DisplayBrightnessSettingActivity;
import com.soldevo.locale.ui.activities.DisplaySleepSettingActivity;
import com.soldevo.locale.ui.activities.LocationConditionActivity;
import com.soldevo.locale.ui.activities.OrientationConditionActivity;
import com.soldevo.locale.ui.activities.RingtoneSettingActivity;
import com.soldevo.locale.ui.activities.ShortcutSettingActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;
import com.soldevo.locale.ui.activities.VolumeMediaSettingActivity;
import com.soldevo.locale.ui.activities.VolumeSettingActivity;
import com.soldevo.locale.ui.activities.WallpaperSettingActivity;
import com.soldevo.locale.ui.activities.WifiSettingActivity;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParserException;

/*
 * Plug-in types: 0 is conditions, 1 is settings.
 */
public final class PluginRegistry
{		
	/**
	 * Singleton comparator that compares ResolveInfos based on their package names.
	 */
	private static final Comparator packageNameComparator = new PackageNameComparator();

	/**
	 * Background thread on which the registry is loaded.
	 */
	final HandlerThread thread = LocaleHelper.createHandlerThread(RegistryLoader.class.getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
	
	/**
	 * Handler for interacting with the background worker thread.
	 */
	final Handler handler;
	
	/**
	 * Null if PluginRegistry was initialized in blocking mode, non-null if this
	 * is non-blocking mode.
	 */
	private final String registryChangedAction;
	
	/**
	 * Latch used for waiting for the background thread to create queries.
	 * 
	 * This field is accesses across multiple threads.
	 */
	private final CountDownLatch loadLatch = new CountDownLatch(1);	
	
	/**
	 * The entries for condition plug-ins.  This field will be null until the entries have been loaded.
	 * <p>
	 * This field is accesses across multiple threads.
	 */
	volatile Map conditionMap = null;
	
	/**
	 * The entries for setting plug-ins.  This field will be null until the entries have been loaded.
	 * <p>
	 * This field is accesses across multiple threads.
	 */
	volatile Map settingMap = null;
	
	/**
	 * Constructs a PluginRegistry.
	 * <p>
	 * 
	 * @param context Application Context
	 * @param appContainer Application configuration.
	 */
	public PluginRegistry(final Context context, final AppContainer appContainer)
	{		
		// Both arguments are checked before the handler is built, so a bad call throws
		// IllegalArgumentException before any load message is queued.
		if (context == null)
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		if (appContainer == null)
			throw new IllegalArgumentException("config cannot be null"); //$NON-NLS-1$		
		
		// Adding the process id keeps registries in different processes from reacting to each
		// other's change broadcasts; pid 1234 gives "...REGISTRY_CHANGED:1234".
		registryChangedAction = String.format("com.soldevo.locale.intent.action.REGISTRY_CHANGED:%d", Integer.valueOf(android.os.Process.myPid())); //$NON-NLS-1$
		
		// The thread field is initialized before this body runs, so its looper exists here. The
		// loader needs registryChangedAction, so that field is assigned first.
		handler = new Handler(thread.getLooper(), new RegistryLoader(this, context, appContainer, registryChangedAction));
		// getPlugins waits on this same latch, so callers block until the latch is counted down.
		handler.sendMessage(handler.obtainMessage(0, loadLatch));
	}
	
	/**
	 * Constructs a PluginRegistry without a registry changed action.
	 * <p>
	 * 
	 * @param context Application Context
	 * @param appContainer Application configuration.
	 * @param blockingFlag Selects this constructor; the value is not used.
	 */
	public PluginRegistry(final Context context, final AppContainer appContainer, final byte blockingFlag)
	{		
		// The flag only selects this constructor; it is never read.
		if (context == null)
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		if (appContainer == null)
			throw new IllegalArgumentException("config cannot be null"); //$NON-NLS-1$		
		
		// A null action marks blocking mode; getRegistryChangedAction returns it as is.
		registryChangedAction = null;
		
		handler = new Handler(thread.getLooper(), new RegistryLoader(this, context, appContainer, registryChangedAction));
		handler.sendMessage(handler.obtainMessage(0, loadLatch));
	}
	
	/**
	 * Queries the Activity Manager to obtain all plug-in Activities/Receivers on the current
	 * device that are relevant for the given plug-in type (condition or setting).
	 * <p>
	 * 
	 * NOTE: if a given plug-in is invalid, it will not appear in the results.
	 * 
	 * @param context Application Context
	 * @param appContainer Application configuration
	 * @param type Type of plug-in to query the registry for
	 * @param requirePackage The plug-in must be in this package name.  If null, all package names will be
	 * used in the lookup.
	 * @return A map where the registry name is a key, and a PluginComponent is a value.  A PluginComponent
	 * holds information about a plug-in's Activity/BroadcastReceiver.
	 */
	static Map queryPlugins(final Context context, final AppContainer appContainer, final int type, final String requirePackage)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context cannot be null"); //$NON-NLS-1$
		}
		
		if (appContainer == null)
		{
			throw new IllegalArgumentException("configuration manager cannot be null"); //$NON-NLS-1$
		}

		final Map pluginComponentMap;
		
		final String activityActionName, receiverActionName;
		
		// Only 0 selects the condition actions; every other value, including invalid ones, gets
		// the setting actions.
		if (0 == type)
		{
			activityActionName = "com.soldevo.locale.intent.action.EDIT_CONDITION"; //$NON-NLS-1$
			receiverActionName = "com.soldevo.locale.intent.action.QUERY_CONDITION"; //$NON-NLS-1$
		}
		else
		{
			activityActionName = "com.soldevo.locale.intent.action.EDIT_SETTING"; //$NON-NLS-1$
			receiverActionName = "com.soldevo.locale.intent.action.FIRE_SETTING"; //$NON-NLS-1$
		}
				
		/*
		 * Query the Activity Manager for all Activities that responds to
		 * The Action requested.
		 */

		final PackageManager packageManager = context.getPackageManager();
		
		/*
		 * HashMap has best complexity for put() and containsKey().
		 */
		pluginComponentMap = new HashMap();
		
		// The activity list drives the main loop. The receiver list is only searched for each
		// activity's matching receiver.
		final List activitiesToCheck = packageManager.queryIntentActivities(new Intent(activityActionName), PackageManager.GET_ACTIVITIES);
		
		/*
		 * Query for the plug-in BroadcastReceivers that respond to the receiver Action.
		 */
		final List pluginActivityReceivers = packageManager.queryBroadcastReceivers(new android.content.Intent(receiverActionName), PackageManager.GET_INTENT_FILTERS);
				
		// The returned lists are filtered in place. Iterator.remove avoids a
		// ConcurrentModificationException during the loop. Receivers are also described by
		// ResolveInfo.activityInfo.
		if (null != requirePackage)
		{
			final Iterator activitiesToCheckIterator = activitiesToCheck.iterator();
			while (activitiesToCheckIterator.hasNext())
			{
				final ResolveInfo resolveInfo = ((ResolveInfo) activitiesToCheckIterator.next());
				if (!requirePackage.equals(resolveInfo.activityInfo.packageName))
				{
					activitiesToCheckIterator.remove();
				}
			}
			
			final Iterator pluginActivityReceiversIterator = pluginActivityReceivers.iterator();
			while (pluginActivityReceiversIterator.hasNext())
			{
				final ResolveInfo resolveInfo = ((ResolveInfo) pluginActivityReceiversIterator.next());
				if (!requirePackage.equals(resolveInfo.activityInfo.packageName))
				{
					pluginActivityReceiversIterator.remove();
				}
			}
		}
		
		
		// Both lists are ordered by package name, ignoring case, which sets the order of
		// processing and logging. The result is a HashMap, so the returned map keeps no order.
		// Collections.sort is stable, so entries from one package keep their query order.
		Collections.sort(activitiesToCheck, packageNameComparator);
		Collections.sort(pluginActivityReceivers, packageNameComparator);
		
		for (int i = 0, iMax = activitiesToCheck.size(); i < iMax; i++)
		{			
			final ResolveInfo resolveInfo = ((ResolveInfo) activitiesToCheck.get(i));
		
			final String pluginPackageName = resolveInfo.activityInfo.packageName;
			final String pluginActivityName = resolveInfo.activityInfo.name;
			
			int versionCode = 0;
			
			try
			{
				// A package removed between the query and this lookup throws
				// NameNotFoundException; that plug-in is skipped, not reported.
				versionCode = packageManager.getPackageInfo(pluginPackageName, 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				continue;
			}
			
			
			String pluginReceiverName = null;
			ResolveInfo resolveInfoBroadcast = null;
			boolean isDuplicateBroadcastReceiver = false;
			// Looks for the one receiver in the same package. A second match sets the duplicate
			// flag and stops the search. With no match, both the receiver and its name stay null.
			// The cost is activities × receivers.
			for (int ii = 0, iiMax = pluginActivityReceivers.size(); ii < iiMax; ii++)
			{
				final ResolveInfo candidateResolveInfoBroadcast = ((ResolveInfo) pluginActivityReceivers.get(ii));
				
				if (!pluginPackageName.equals(candidateResolveInfoBroadcast.activityInfo.packageName))
					continue;
				
				
				if (null != resolveInfoBroadcast)
				{
					isDuplicateBroadcastReceiver = true;
					break;
				}
				
				pluginReceiverName = candidateResolveInfoBroadcast.activityInfo.name;
				resolveInfoBroadcast = candidateResolveInfoBroadcast;
			}
			
			
			
			// Only log and validate plug-ins that are not built into this package
			if (!context.getPackageName().equals(pluginPackageName))
			{
				// Built-in plug-ins skip the duplicate check and isPluginValid. The label and icon
				// checks below still apply to them.
				Logger.log(String.format("Found plug-in %s with package: %s, Activity: %s, BroadcastReceiver: %s, versionCode: %d",  //$NON-NLS-1$
						
						"com.soldevo.locale.intent.action.EDIT_CONDITION".equals(activityActionName) ? "condition" : "setting", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						pluginPackageName, 
						pluginActivityName, 
						pluginReceiverName,
						Integer.valueOf(versionCode)));
				
				if (isDuplicateBroadcastReceiver)
				{
					Logger.log(String.format("ERROR: %s has duplicate %s BroadcastReceivers.  Locale requires a single BroadcastReceiver exist.  Skipping...",  //$NON-NLS-1$
							
							pluginPackageName, 
							receiverActionName));
					
					// A package with more than one matching receiver is dropped completely, not
					// reduced to its first receiver.
					continue;
				}
				
				
				if (!isPluginValid(context, appContainer, type, pluginPackageName, versionCode, resolveInfo, resolveInfoBroadcast, activityActionName))
					continue;
			}
			
			
			// A label may come from a resource id or a literal string; having neither is reported
			// and the plug-in is dropped.
			if ((0 == resolveInfo.activityInfo.labelRes) && (null == resolveInfo.activityInfo.nonLocalizedLabel))
			{
				Logger.log("ERROR: %s is missing a label attribute in the AndroidManifest.",  //$NON-NLS-1$
						pluginActivityName);
				
				PluginUtils.checkNotMonkey(context);
				
				final ErrorReporter errorReporter = new ErrorReporter(context, ServiceEndpoints.getSecondaryApiKey(context));
				final Map errorReport = new HashMap();
				errorReport.put("Type", Integer.toString(type)); //$NON-NLS-1$
				errorReport.put("Error message", "Missing Activity label"); //$NON-NLS-1$ //$NON-NLS-2$
				errorReport.put("Registry name", PluginComponent.flattenName(pluginPackageName, resolveInfo.activityInfo.name)); //$NON-NLS-1$
				errorReport.put("Version code", Integer.toString(versionCode)); //$NON-NLS-1$
				errorReporter.report("Plug-in error", errorReport);
				
				continue;	
			}
			else if (0 == resolveInfo.activityInfo.icon)
			{
				Logger.log("ERROR: %s is missing an icon attribute in the AndroidManifest", //$NON-NLS-1$
						pluginActivityName);
				
				// The icon exemption is read from the default configuration, while isPluginValid
				// reads the current one.
				final PluginRegistry2 compatibilityList = appContainer.getConfiguration().pluginConfig;
				final String registryName = PluginComponent.flattenName(pluginPackageName, pluginActivityName);
				
				// This type check is reached only on the missing-icon path.
				if ((0 != type) && (1 != type))
				{
					throw new IllegalArgumentException(String.format("type %d is not recognized", Integer.valueOf(type))); //$NON-NLS-1$
				}
				
				if (null == registryName)
				{
					throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
				}
				
				final PluginRegistryEntry compatibilityEntry;
				if (0 == type)
				{
					compatibilityEntry = (PluginRegistryEntry) compatibilityList.conditions.get(registryName);
				}
				else
				{
					compatibilityEntry = (PluginRegistryEntry) compatibilityList.settings.get(registryName);
				}
				
				/*
				 * A missing icon is tolerated only for known plug-in versions that are flagged for it.
				 */
				final boolean isIconOptional;
				if ((null != compatibilityEntry) && (versionCode <= compatibilityEntry.maxVersionCode))
				{
					isIconOptional = compatibilityEntry.isIconOptional;
				}
				else
				{
					isIconOptional = false;
				}
				
				if (!isIconOptional)
				{
					PluginUtils.checkNotMonkey(context);
					
					final ErrorReporter errorReporter = new ErrorReporter(context, ServiceEndpoints.getSecondaryApiKey(context));
					final Map errorReport = new HashMap();
					errorReport.put("Type", Integer.toString(type)); //$NON-NLS-1$
					errorReport.put("Error message", "Missing Activity icon"); //$NON-NLS-1$ //$NON-NLS-2$
					errorReport.put("Registry name", PluginComponent.flattenName(pluginPackageName, resolveInfo.activityInfo.name)); //$NON-NLS-1$
					errorReport.put("Version code", Integer.toString(versionCode)); //$NON-NLS-1$
					errorReporter.report("Plug-in error", errorReport);
					
					continue;
				}
			}
				
			// The branch is chosen by the action string, not by type; each action maps to one
			// factory family.
			if ("com.soldevo.locale.intent.action.EDIT_CONDITION".equals(activityActionName)) //$NON-NLS-1$
			{				
				final PluginComponent potentialPluginComponent;
				
				/*
				 * For the internal plug-ins, create the PluginComponent from the built-in factories.
				 */
				if (context.getPackageName().equals(pluginPackageName))
				{
					// Every condition activity declared in this package must appear in this chain.
					// An unlisted one throws and aborts the whole query.
					if (pluginActivityName.equals(BatteryConditionActivity.class.getName()))
					{
						potentialPluginComponent = BatteryConditionFactory.getInstance(pluginPackageName, pluginActivityName);
					}
					else if (pluginActivityName.equals(CalendarConditionActivity.class.getName()))
					{
						potentialPluginComponent = CalendarConditionController.getInstance(pluginPackageName);
					}
					else if (pluginActivityName.equals(ContactConditionActivity.class.getName()))
					{
						potentialPluginComponent = ContactCondition.getInstance(pluginPackageName);
					}
					else if (pluginActivityName.equals(LocationConditionActivity.class.getName()))
					{
						/*
						 * The location plug-in implementation is chosen by a configuration flag.
						 */
						if (appContainer.getConfiguration().genericConfig.getBoolean("38JPibXUna4ooh3seWpXuwjWk", false)) //$NON-NLS-1$
						{
							potentialPluginComponent = LocationConditionPlugin.getInstance(pluginPackageName);
						}
						else
						{
							// This is used when the flag is absent or false, since the lookup
							// defaults to false.
							potentialPluginComponent = LocationCondition.getInstance(pluginPackageName);
						}
					}
					else if (pluginActivityName.equals(OrientationConditionActivity.class.getName()))
					{
						potentialPluginComponent = OrientationConditionPlugin.getInstance(pluginPackageName);
					}
					else if (pluginActivityName.equals(TimeConditionActivity.class.getName()))
					{
						potentialPluginComponent = TimeCondition.getInstance(pluginPackageName);
					}
					else
					{
						throw new RuntimeException(String.format("Activity %s not accounted for", pluginActivityName)); //$NON-NLS-1$
					}
				}
				else
				{
					// The receiver name may be null only here, for plug-ins that passed
					// validation, and for conditions.
					potentialPluginComponent = PluginConditionFactory.getInstance(pluginPackageName, pluginActivityName, pluginReceiverName);
				}
				
				// Unsupported components are left out. A later component with the same
				// registryName replaces an earlier one.
				if (potentialPluginComponent.isSupported(context))
				{
					pluginComponentMap.put(potentialPluginComponent.flattenedName,
							potentialPluginComponent);
				}
				
			}
			else if ("com.soldevo.locale.intent.action.EDIT_SETTING".equals(activityActionName)) //$NON-NLS-1$
			{				
				/*
				 * The external shortcut and media volume setting plug-ins are skipped.
				 */
				if (!("com.soldevo.locale.setting.shortcut".equals(pluginPackageName) && "com.soldevo.locale.setting.shortcut.PickShortcut".equals(pluginActivityName)) //$NON-NLS-1$ //$NON-NLS-2$
						
				&&
				
				!("com.soldevo.locale.setting.media_volume".equals(pluginPackageName) && "com.soldevo.locale.setting.media_volume.EditActivity".equals(pluginActivityName))) //$NON-NLS-1$ //$NON-NLS-2$
						
				{
						
					// Every setting activity declared in this package must appear in the chain
					// below, or an AssertionError aborts the query.
					final PluginComponent potentialPluginComponent;
					
					if (context.getPackageName().equals(pluginPackageName))
					{
						if (pluginActivityName.equals(BluetoothSettingActivity.class.getName()))
						{
							potentialPluginComponent = BluetoothSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(DisplayBrightnessSettingActivity.class.getName()))
						{
							potentialPluginComponent = DisplayBrightnessSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(VolumeMediaSettingActivity.class.getName()))
						{
							potentialPluginComponent = VolumeMediaSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(RingtoneSettingActivity.class.getName()))
						{
							potentialPluginComponent = RingtoneSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(DisplaySleepSettingActivity.class.getName()))
						{
							potentialPluginComponent = DisplaySleepSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(ShortcutSettingActivity.class.getName()))
						{
							potentialPluginComponent = ShortcutSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(VolumeSettingActivity.class.getName()))
						{
							potentialPluginComponent = VolumeSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(WallpaperSettingActivity.class.getName()))
						{
							potentialPluginComponent = WallpaperSetting.getInstance(pluginPackageName);
						}
						else if (pluginActivityName.equals(WifiSettingActivity.class.getName()))
						{
							potentialPluginComponent = WifiSetting.getInstance(pluginPackageName);
						}
						else
						{
							throw new AssertionError(String.format("Activity %s not accounted for", pluginActivityName)); //$NON-NLS-1$
						}
					}
					
					else
					{
						potentialPluginComponent = PluginSetting.getInstance(pluginPackageName, pluginActivityName, pluginReceiverName);
					}
					
					// The same rule as for conditions applies here: only supported components are
					// stored, and a later registryName replaces an earlier one.
					if (potentialPluginComponent.isSupported(context))
					{
						pluginComponentMap.put(potentialPluginComponent.flattenedName,
								potentialPluginComponent);
					}
				}
			}
		}
		
		return pluginComponentMap;
	}
	
	/**
	 * Every check runs even after one fails, so all of a plug-in's problems are logged in one
	 * pass. The result is false if any failing check clears the flag. Some checks only log:
	 * external storage, manifest parse or read errors, and an older target SDK.
	 */
	private static boolean isPluginValid(final Context context, final AppContainer appContainer, final int type, final String pluginPackageName, final int versionCode, 
			final ResolveInfo resolveInfoActivity, final ResolveInfo resolveInfoBroadcast, final String activityActionName)
	{
		boolean isPluginValid = true;
					
		
		// The malicious check takes the plug-in type, its flattened registry name and its version
		// code.
		if (appContainer.getConfiguration().pluginConfig.isMalicious(type, PluginComponent.flattenName(pluginPackageName, resolveInfoActivity.activityInfo.name), versionCode))
		{
			Logger.log("ERROR: Plug-in %s is malicious.  Skipping...", PluginComponent.flattenName(pluginPackageName, resolveInfoActivity.activityInfo.name)); //$NON-NLS-1$
			isPluginValid = false;
		}

		if (!resolveInfoActivity.activityInfo.applicationInfo.enabled)
		{
			Logger.log("ERROR: Application %s is disabled.  Locale requires this Application to be enabled.  Skipping...", //$NON-NLS-1$
					pluginPackageName);
			isPluginValid = false;
		}
		
		if (!resolveInfoActivity.activityInfo.exported)
		{
			Logger.log("ERROR: Activity %s is not exported.  Locale requires this Activity to be exported.  Skipping...", //$NON-NLS-1$
					resolveInfoActivity.activityInfo.name);
			isPluginValid = false;
		}
		
		// A missing receiver is not judged here but at the null check further down.
		if ((null != resolveInfoBroadcast) && !resolveInfoBroadcast.activityInfo.exported)
		{
			Logger.log("ERROR: BroadcastReceiver %s is not exported.  Locale requires this BroadcastReceiver to be exported.  Skipping...", //$NON-NLS-1$
					resolveInfoBroadcast.activityInfo.name);
			isPluginValid = false;
		}
		
		
			// Being on external storage right now is only logged; it does not invalidate the
			// plug-in.
			if (ApplicationInfo.FLAG_EXTERNAL_STORAGE == (resolveInfoActivity.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE))
			{
				Logger.log("ERROR: Package %s is installed on external storage.  Locale requires plug-ins be installed on internal storage.  Set installLocation=\"internalOnly\" in the AndroidManifest", //$NON-NLS-1$
						pluginPackageName);				
			}
			
			try
			{
					// The manifest's declared installLocation is a separate check. "auto" or
					// "preferExternal" fails unless a compatibility entry allows it for this
					// version code or lower.
					final InstallLocation installLocation = LocaleHelper.getInstallLocation(context, pluginPackageName);

					
					if ((InstallLocation.auto == installLocation) || (InstallLocation.preferExternal == installLocation))
					{

						Logger.log("ERROR: Package %s has Android Manifest installLocation=\"%s\".  Locale requires plug-ins installLocation=\"internalOnly\"", //$NON-NLS-1$
								pluginPackageName,
								installLocation.name());
						
						final PluginRegistry2 compatibilityList = appContainer.getConfiguration().pluginConfig;
						final String registryName = PluginComponent.flattenName(pluginPackageName, resolveInfoActivity.activityInfo.name);
						
						if (null == registryName)
						{
							throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
						}
						
						final PluginRegistryEntry compatibilityEntry;
						if (0 == type)
						{
							compatibilityEntry = (PluginRegistryEntry) compatibilityList.conditions.get(registryName);
						}
						else
						{
							compatibilityEntry = (PluginRegistryEntry) compatibilityList.settings.get(registryName);
						}
						
						/*
						 * External install locations are tolerated only for known plug-in versions that are flagged for it.
						 */
						final boolean isExternalInstallAllowed;
						// The exemption uses the same rule as the icon exemption: an entry must
						// exist and the version code must not exceed maxVersionCode.
						if ((null != compatibilityEntry) && (versionCode <= compatibilityEntry.maxVersionCode))
						{
							isExternalInstallAllowed = compatibilityEntry.isExternalInstallAllowed;
						}
						else
						{
							isExternalInstallAllowed = false;
						}
						
						if (!isExternalInstallAllowed)
						{							
						
							PluginUtils.checkNotMonkey(context);
							
							final ErrorReporter errorReporter = new ErrorReporter(context, ServiceEndpoints.getSecondaryApiKey(context));
							final Map errorReport = new HashMap();
							errorReport.put("Type", Integer.toString(type)); //$NON-NLS-1$
							errorReport.put("Error message", InstallLocation.auto == installLocation ? "Install location auto" : "Install location prefer external"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							errorReport.put("Registry name", PluginComponent.flattenName(pluginPackageName, resolveInfoActivity.activityInfo.name)); //$NON-NLS-1$
							errorReport.put("Version code", Integer.toString(versionCode)); //$NON-NLS-1$
							errorReporter.report("Plug-in error", errorReport);
								
							isPluginValid = false;
						}
					}
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				// A package that is gone fails validation. Parse and read errors below only log
				// and leave the result unchanged.
				Logger.log("ERROR: Plug-in package %s disappeared; was it uninstalled?", pluginPackageName); //$NON-NLS-1$
				isPluginValid = false;
			}
			catch (XmlPullParserException e)
			{
				Logger.log("ERROR: Plug-in package %s Android Manifest couldn't be parsed", pluginPackageName); //$NON-NLS-1$
				//ignore
			}
			catch (IOException e)
			{
				Logger.log("ERROR: Plug-in package %s Android Manifest couldn't be read", pluginPackageName); //$NON-NLS-1$
				//ignore
			}
		
		
		// Each permission is checked against this app's own package. A declared permission this
		// app is denied makes the plug-in invalid.
		if ((null != resolveInfoActivity.activityInfo.permission) && (context.getPackageManager().checkPermission(resolveInfoActivity.activityInfo.permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED))
		{
			Logger.log(String.format("ERROR: Activity %s requires the permission %s.  Locale requires that this permission be removed.  Skipping...",  //$NON-NLS-1$
					resolveInfoActivity.activityInfo.name, 
					resolveInfoActivity.activityInfo.permission));
			
			isPluginValid = false;
		}
		

		if ((null != resolveInfoBroadcast) && (null != resolveInfoBroadcast.activityInfo.permission) && (context.getPackageManager().checkPermission(resolveInfoBroadcast.activityInfo.permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED))
		{
			Logger.log(String.format("ERROR: BroadcastReceiver %s requires the permission %s.  Locale requires that this permission be removed.  Skipping...",  //$NON-NLS-1$
					resolveInfoBroadcast.activityInfo.name, 
					resolveInfoBroadcast.activityInfo.permission));
			
			isPluginValid = false;			
		}
		
		
		// A plug-in reaches this point with no receiver only when its package had none; both known
		// actions require one.
		if (null == resolveInfoBroadcast)
		{
			if ("com.soldevo.locale.intent.action.EDIT_SETTING".equals(activityActionName)) //$NON-NLS-1$
			{
				Logger.log(String.format("ERROR: Plug-in %s does not implement the required BroadcastReceiver for %s", //$NON-NLS-1$
						pluginPackageName, 
						"com.soldevo.locale.intent.action.FIRE_SETTING")); //$NON-NLS-1$
				isPluginValid = false;
			}
			else if ("com.soldevo.locale.intent.action.EDIT_CONDITION".equals(activityActionName)) //$NON-NLS-1$
			{
				Logger.log(String.format("ERROR: Plug-in %s does not implement the required BroadcastReceiver for %s", //$NON-NLS-1$
						pluginPackageName, 
						"com.soldevo.locale.intent.action.QUERY_CONDITION")); //$NON-NLS-1$
				isPluginValid = false;
			}
		}
		
		
		/*
		 * If the plug-in targets an older SDK than Locale, warn the plug-in developer.
		 */
		final int pluginTargetSdkVersion = resolveInfoActivity.activityInfo.applicationInfo.targetSdkVersion;
		// An older target SDK only produces a warning and never affects the result.
		final int localeTargetSdkVersion = context.getApplicationInfo().targetSdkVersion;
		
		if (pluginTargetSdkVersion < localeTargetSdkVersion)
		{
			Logger.log("WARNING: Plug-in %s targets SDK %d, while Locale targets SDK %d.  Consider setting targetSdkVersion=\"%d\" in the AndroidManifest",  //$NON-NLS-1$
					pluginPackageName, 
					Integer.valueOf(pluginTargetSdkVersion), 
					Integer.valueOf(localeTargetSdkVersion),
					Integer.valueOf(localeTargetSdkVersion));
		}
		
		
		
		return isPluginValid;
	}

	/**
	 * 
	 * @return The action that is broadcast from a registry change when non-blocking initialization is used; null if blocking initialization was used
	 */
	public final String getRegistryChangedAction()
	{
		/*
		 * Immutable state, so no need to synchronize.
		 */
		return registryChangedAction;
	}

	/**
	 * Gets the entries for the given type of plug-ins.  If the entries have not been loaded,
	 * this method will block until the entries are loaded.
	 * 
	 * @param type Type of plug-in in the registry to get.
	 * @return A Map where the keys are registry names and values are PluginComponents.
	 */
	public final Map getPlugins(final int type)
	{
		// Only 0 and 1 are accepted, unlike queryPlugins, which treats any non-zero value as
		// settings.
		if ((0 != type) && (1 != type))
		{
			throw new IllegalArgumentException(String.format("type %d is unrecognized", Integer.valueOf(type))); //$NON-NLS-1$
		}
		
		// Once the map is set, the latch is never touched. The volatile field is read without
		// locking.
		if (null == (0 == type ? conditionMap : settingMap))
		{
			try
			{
				loadLatch.await();
			}
			catch (final InterruptedException e)
			{
				/*
				 * Latch serves no legitimate purpose other than blocking other threads, it should
				 * never actually be interrupted.
				 */
				throw new RuntimeException(e);
			}
		}
		
		// The map is read again after the wait rather than reusing the earlier read.
		return peekPlugins(type);
	}
	
	/**
	 * Gets the entries for the given type of plug-ins without waiting for them to be loaded.
	 * 
	 * @param type Type of plug-in in the registry to get.
	 * @return A Map where the keys are registry names and values are PluginComponents.  Will
	 * return null if the entries haven't been loaded.
	 */	
	public final Map peekPlugins(final int type)
	{
		// Each map is a single volatile read, so a caller sees either null or a whole assigned
		// map.
		if ((0 != type) && (1 != type))
		{
			throw new IllegalArgumentException(String.format("type %d is unrecognized", Integer.valueOf(type))); //$NON-NLS-1$
		}
		
		Map returnMap = null;
		
		if (0 == type)
		{
			returnMap = conditionMap;
		}
		else if (1 == type)
		{
			returnMap = settingMap;
		}
		
		return returnMap;
	}

	public final void notifyRegistryChanged()
	{
		// This only queues message 5 for the loader thread and returns at once; the work happens
		// on that thread.
		handler.sendEmptyMessage(5);
	}
}
