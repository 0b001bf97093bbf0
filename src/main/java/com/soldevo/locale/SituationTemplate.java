/*
 * Describes the built-in situation templates and turns a chosen one into a pre-filled situation
 * editor. getAvailableTemplates reads ids from the situation_template_titles array resource,
 * builds one template per id and keeps those whose needed condition and volume setting report
 * support on this device. Each template holds only its title resource id and a context.
 * getDescription and toString map that id to strings. startEditor builds ContentValues rows, each
 * carrying a serialized argument Bundle, and passes them to EditSituationActivity.
 */
package com.soldevo.locale;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;

import com.soldevo.locale.ui.activities.CalendarConditionActivity;
import com.soldevo.locale.ui.activities.EditSituationActivity;
import com.soldevo.locale.ui.activities.OrientationConditionActivity;
import com.soldevo.locale.ui.activities.TimeConditionActivity;
import com.soldevo.locale.ui.activities.VolumeSettingActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple immutable POJO for describing a template.
 */
/* package */final class SituationTemplate {

	/**
	 * Initialized templates.
	 * 
	 * @param applicationContext context used to create the templates
	 * @return LinkedList containing each template which is compatible with the
	 *         current environment
	 */
	public static List getAvailableTemplates(Context applicationContext) {
		// A LinkedList keeps the order of the titles array, so templates come back in the order
		// the resource lists them.
		final List rval = new LinkedList();

		// Starts as null so the finally block can skip recycle when obtainTypedArray itself
		// throws.
		TypedArray titles = null;

		try {
			titles = applicationContext.getResources().obtainTypedArray(R.array.situation_template_titles);
			SituationTemplate template;
			boolean valid;
			for (int x = 0; x < titles.length(); x++) {
				// getResourceId returns the default 0 for an entry that is not a resource
				// reference; 0 matches no case below and ends in the AssertionError.
				template = new SituationTemplate(applicationContext, titles.getResourceId(x, 0));

				// Every case either assigns valid or throws, so valid is always set before the
				// check at the end of the loop. Each themed template needs both its own condition
				// and VolumeSetting to report support. For example, with TimeCondition supported
				// but VolumeSetting not, the asleep template is dropped.
				switch (template.templateId) {
				case R.string.template_no_template_title:
					// The blank template depends on no condition or setting, so it is always
					// offered.
					valid = true;
					break;
				case R.string.template_asleep_title:
					valid = TimeCondition.getInstance(template.context.getPackageName()).isSupported(template.context)
							&& VolumeSetting.getInstance(template.context.getPackageName()).isSupported(template.context);
					break;
				case R.string.template_meeting_title:
					valid = CalendarConditionController.getInstance(template.context.getPackageName()).isSupported(template.context)
							&& VolumeSetting.getInstance(template.context.getPackageName()).isSupported(template.context);
					break;
				case R.string.template_face_down_title:
					valid = OrientationConditionPlugin.getInstance(template.context.getPackageName()).isSupported(template.context) 
							&& VolumeSetting.getInstance(template.context.getPackageName()).isSupported(template.context);
					break;
				case R.string.template_home_title:
					// Home and work use the same two checks, so they are always kept or dropped
					// together.
					valid = LocationCondition.getInstance(template.context.getPackageName()).isSupported(template.context) 
							&& VolumeSetting.getInstance(template.context.getPackageName()).isSupported(template.context);
					break;					
				case R.string.template_work_title:
					valid = LocationCondition.getInstance(template.context.getPackageName()).isSupported(template.context) 
							&& VolumeSetting.getInstance(template.context.getPackageName()).isSupported(template.context);
					break;					
				default:
					// Every id in the titles array must be handled here; an id added to the
					// resource without a case makes the whole call fail rather than skip that
					// entry.
					throw new AssertionError(String.format("Template is %d is unknown", template.templateId)); //$NON-NLS-1$ 
				}

				if (valid) {
					rval.add(template);
				}
			}// end for
		} finally {
			// Free the array for reuse by other Views in the app
			if (null != titles) {
				titles.recycle();
			}
		}
		return rval;

	}// end getAvailableTemplates()


	/**
	 * Serializes a Bundle and handles any checked exceptions.
	 * 
	 * @return a serialized Bundle
	 */
	private static byte[] serialize(final Bundle args) {
		byte[] rval = null;

		try {
			// Any exception from serializeBundle, checked or not, is rethrown as a
			// RuntimeException so the rows in startEditor can call this inline; a failure never
			// returns the initial null.
			rval = LocaleHelper.serializeBundle(args);
		} catch (final Exception e) {
			// Catch the checked exception.
			throw new RuntimeException(e);
		}

		return rval;
	}// end serialize()

	/**
	 * @return A user friendly description of the situation.
	 */
	public String getDescription() {
		String result;

		// Covers the same six ids as getAvailableTemplates, so any template that method returns
		// has a description here; the blank template yields the empty_string resource.
		switch (templateId) {
			case R.string.template_no_template_title:
				result = context.getString(R.string.empty_string);
				break;
			case R.string.template_asleep_title:
				result = context.getString(R.string.template_asleep_description);
				break;
			case R.string.template_face_down_title:
				result = context.getString(R.string.template_face_down_description);
				break;				
			case R.string.template_home_title:
				result = context.getString(R.string.template_home_description);
				break;
			case R.string.template_meeting_title:
				result = context.getString(R.string.template_meeting_description);
				break;
			case R.string.template_work_title:
				result = context.getString(R.string.template_work_description);
				break;				
			default:
				throw new AssertionError(String.format("Template is %d is unknown", templateId)); //$NON-NLS-1$ 
		}

		return result;
	}// end getDescription()


	/**
	 * Opens the Editor to populate the situation for this template.
	 * 
	 * @param activity calling Activity, must not be null
	 */
	public void startEditor(Activity activity) {
		switch (templateId) {
			case R.string.template_no_template_title: {
				// The blank template opens the editor with only the breadcrumb extra, which is
				// null on Honeycomb or later and the app name before that.
				activity.startActivity(new Intent(context, EditSituationActivity.class)
						.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", PluginUtils.isHoneycombOrLater() ? null : context.getString(R.string.app_name))); //$NON-NLS-1$
				break;
			}// end case
			case R.string.template_asleep_title: {
				// Capacity 3 matches the two time rows and one volume row added below.
				final ArrayList valueList = new ArrayList(3);

				// Time condition
				Bundle args = TimeCondition.createArguments(new boolean[] { true, true, true, true, true, false, false }, 81000000, 25200000);
				// Sized for the five keys every row carries: package, activity_class of the
				// editing activity, type, blurb and serialized_bundle.
				ContentValues cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", TimeConditionActivity.class.getName()); //$NON-NLS-1$
				cv.put("type", Integer.valueOf(0)); //$NON-NLS-1$
				cv.put("blurb", TimeCondition.describe(context.getApplicationContext(), args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				// The first time row sets the first five of the seven day flags and this row sets
				// the last two, so the two rows split all seven flags between them with different
				// time arguments.
				args = TimeCondition.createArguments(new boolean[] { false, false, false, false, false, true, true }, 82800000, 32400000);
				cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", TimeConditionActivity.class.getName()); //$NON-NLS-1$
				cv.put("type", Integer.valueOf(0)); //$NON-NLS-1$
				cv.put("blurb", TimeCondition.describe(context.getApplicationContext(), args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				// Volume setting
				final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Both volume fields get 0 and the device's own maximum from AudioManager, for the
				// ring stream and the notification stream respectively.
				args = VolumeSetting.createBundle(0, am.getStreamMaxVolume(AudioManager.STREAM_RING), false, 0, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), false);
				cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", VolumeSettingActivity.class.getName()); //$NON-NLS-1$
				// Setting rows carry type 1, while condition rows carry type 0.
				cv.put("type", Integer.valueOf(1)); //$NON-NLS-1$
				cv.put("blurb", VolumeSetting.getBlurb(context, args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				// The editor gets the template title as its name and the row list as its
				// content-values extra.
				activity.startActivity(new Intent(context, EditSituationActivity.class)
						.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", PluginUtils.isHoneycombOrLater() ? null : context.getString(R.string.app_name)) //$NON-NLS-1$
						.putExtra(EditSituationActivity.TEMPLATE_NAME_EXTRA, context.getString(R.string.template_asleep_title))
						.putExtra(EditSituationActivity.CONTENT_VALUES_EXTRA, valueList));

				break;
			}// end case
			case R.string.template_face_down_title: {
				// Capacity 2 matches the orientation row and the volume row.
				final ArrayList valueList = new ArrayList(2);
				// Orientation condition
				Bundle args = OrientationConditionPlugin.createBundle(2);
				ContentValues cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", OrientationConditionActivity.class.getName()); //$NON-NLS-1$
				cv.put("type", Integer.valueOf(0)); //$NON-NLS-1$
				cv.put("blurb", OrientationConditionPlugin.getTypeLabel(context, args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				// Volume setting
				final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				args = VolumeSetting.createBundle(0, am.getStreamMaxVolume(AudioManager.STREAM_RING), false, 0, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), false);
				cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", VolumeSettingActivity.class.getName()); //$NON-NLS-1$
				cv.put("type", Integer.valueOf(1)); //$NON-NLS-1$
				cv.put("blurb", VolumeSetting.getBlurb(context, args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				activity.startActivity(new Intent(context, EditSituationActivity.class)
						.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", PluginUtils.isHoneycombOrLater() ? null : context.getString(R.string.app_name)) //$NON-NLS-1$
						.putExtra(EditSituationActivity.TEMPLATE_NAME_EXTRA, context.getString(R.string.template_face_down_title))
						.putExtra(EditSituationActivity.CONTENT_VALUES_EXTRA, valueList));
				break;
			}// end case
			case R.string.template_meeting_title: {
				final ArrayList valueList = new ArrayList(2);
				// Calendar condition
				Bundle args;
				// getConfiguration may return null; the calendar bundle then gets false, the same
				// value getBoolean gives when the key is absent.
				Configuration2 cachedConfig = LocaleApplication.getCache(context).getConfiguration();
				if (null == cachedConfig) {
					args = CalendarConditionController.createBundle(false);
				} else {
					args = CalendarConditionController.createBundle(cachedConfig.genericConfig.getBoolean("dgnEZZBAPTL4fC5KKjf7oWFap", false)); //$NON-NLS-1$
				}
				ContentValues cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", CalendarConditionActivity.class.getName()); //$NON-NLS-1$
				cv.put("type", Integer.valueOf(0)); //$NON-NLS-1$
				cv.put("blurb", CalendarConditionController.getBlurb(context.getApplicationContext(), args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				// Volume setting
				final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				args = VolumeSetting.createBundle(0, am.getStreamMaxVolume(AudioManager.STREAM_RING), false, 0, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), false);
				cv = new ContentValues(5);
				cv.put("package", context.getPackageName()); //$NON-NLS-1$
				cv.put("activity_class", VolumeSettingActivity.class.getName()); //$NON-NLS-1$
				cv.put("type", Integer.valueOf(1)); //$NON-NLS-1$
				cv.put("blurb", VolumeSetting.getBlurb(context, args)); //$NON-NLS-1$
				cv.put("serialized_bundle", serialize(args)); //$NON-NLS-1$
				valueList.add(cv);

				activity.startActivity(new Intent(context, EditSituationActivity.class)
						.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB", PluginUtils.isHoneycombOrLater() ? null : context.getString(R.string.app_name)) //$NON-NLS-1$
						.putExtra(EditSituationActivity.TEMPLATE_NAME_EXTRA, context.getString(R.string.template_meeting_title))
						.putExtra(EditSituationActivity.CONTENT_VALUES_EXTRA, valueList));
				break;
			}// end case
			default:
				break;
		}

	}// end startEditor()

	@Override
	public String toString() {
		// Returns the localized title, so any code that shows a template through toString shows
		// its title.
		return context.getString(templateId);
	}// end toString()

	/**
	 * Title for the template.
	 */
	final int templateId;

	/**
	 * Context used to load resources.
	 */
	private final Context context;

	/**
	 * @param applicationContext context used to load resources
	 * @param templateId resource id of the unique identifier for this template
	 */
	private SituationTemplate(Context applicationContext, int templateId) {
		// Private, so templates are only built by getAvailableTemplates, which takes templateId
		// from the titles array.
		super();
		context = applicationContext;
		this.templateId = templateId;
	}// end constructor

}// end class
