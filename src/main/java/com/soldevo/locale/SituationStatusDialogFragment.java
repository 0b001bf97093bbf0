/*
 * Shows a dialog listing a situation's states, with a checkbox to enable or disable it.
 * newInstance packs the id, name and state set into arguments, and onCreate unpacks them into
 * fields. onCreateDialog inflates the layout, keeps the container and checkbox, and draws rows
 * from those initial values. onActivityCreated starts loaders 0 and 1; their callbacks replace
 * situationName and situationStatuses and call updateStatusViews again. A click on the checkbox
 * writes the enabled column through the content resolver and sends an update broadcast.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevo.locale.service.SituationService;

import java.util.EnumSet;
import java.util.Set;

/**
 * Dialog that lists all the statuses for a Situation.
 */
public final class SituationStatusDialogFragment extends
	TimedActivity implements
	View.OnClickListener
{
	/**
	 * Key for an argument representing the Situation's row id.
	 */
	private static final String ARG_SITUATION_ID = SituationStatusDialogFragment.class
	        .getName() + ".extra.LONG_SITUATION_ID";

	/**
	 * Key for an argument representing the Situation's name.
	 */
	private static final String ARG_SITUATION_NAME = SituationStatusDialogFragment.class
	        .getName() + ".extra.STRING_SITUATION_NAME";

	/**
	 * Key for an argument representing the Situation's statuses.
	 */
	private static final String ARG_SITUATION_STATUS = SituationStatusDialogFragment.class
	        .getName() + ".extra.SERIALIZABLE_SITUATION_STATUS";

	/**
	 * See {@link #ARG_SITUATION_ID}.
	 */
	/* package */long situationId;

	/**
	 * Loader IDs
	 */
	private static final int LOADER_ID_NAME = 0,
	        LOADER_ID_STATUS = 1;

	/**
	 * This inflater is set in onCreateDialog with a theme that depends on the platform version.
	 * updateStatusViews relies on it, so it must have been set first.
	 */
	private LayoutInflater inflater = null;

	/**
	 * See {@link #ARG_SITUATION_NAME}.
	 */
	/* package */String situationName = null;

	/**
	 * See {@link #ARG_SITUATION_STATUS}.
	 */
	/* package */Set<SituationState> situationStatuses = null;

	/**
	 * This and the checkbox are set in onCreateDialog. updateStatusViews dereferences both once
	 * name and statuses are non-null.
	 */
	private LinearLayout statusContainer = null;

	private CheckBox enabledCheckBox = null;

	/**
	 * Returns early until both name and statuses are non-null, then rebuilds every row from
	 * scratch. Rows are added in a fixed order: error, active, then exactly one of enabled or
	 * disabled. For example, {ACTIVE, ENABLED} yields "conditions met" followed by "enabled", and
	 * an empty set yields only "disabled".
	 */
	final void updateStatusViews()
	{
		if (null == this.situationStatuses || null == situationName) return;

		// Clearing first keeps repeated calls from loaders from stacking duplicate rows.
		this.statusContainer.removeAllViews();

		if (this.situationStatuses.contains(SituationState.ERROR))
		{
			final TextView view = (TextView) this.inflater.inflate(R.layout.list_item_situation_status, this.statusContainer, false);
			view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.situation_status_error), null, null, null);
			view.setText(R.string.home_dialog_situation_status_error_missing_component);
			// Inserting at getChildCount appends the row, which preserves the fixed order.
			this.statusContainer.addView(view, this.statusContainer.getChildCount());
		}

		if (this.situationStatuses.contains(SituationState.ACTIVE))
		{
			final TextView view = (TextView) this.inflater.inflate(R.layout.list_item_situation_status, this.statusContainer, false);
			view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.situation_status_active), null, null, null);
			view.setText(R.string.home_dialog_situation_status_conditions_met);
			this.statusContainer.addView(view, this.statusContainer.getChildCount());
		}

		if (this.situationStatuses.contains(SituationState.ENABLED))
		{
			final TextView view = (TextView) this.inflater.inflate(R.layout.list_item_situation_status, this.statusContainer, false);
			view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.situation_status_enabled), null, null, null);
			view.setText(R.string.home_dialog_situation_status_enabled);
			this.statusContainer.addView(view, this.statusContainer.getChildCount());
		}

		if (false == this.situationStatuses.contains(SituationState.ENABLED))
		{
			final TextView view = (TextView) this.inflater.inflate(R.layout.list_item_situation_status, this.statusContainer, false);
			view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.situation_status_disabled), null, null, null);
			view.setText(R.string.home_dialog_situation_status_disabled);
			this.statusContainer.addView(view, this.statusContainer.getChildCount());
		}

		// setChecked does not trigger the OnClickListener, so syncing the checkbox here never
		// writes back to the provider.
		this.enabledCheckBox.setChecked(this.situationStatuses.contains(SituationState.ENABLED));
	}

	/**
	 * An EnumSet is Serializable, so the whole state set fits in the argument Bundle.
	 */
	public static SituationStatusDialogFragment newInstance(
	        final long situationId, final String situationName, final EnumSet<SituationState> situationStatus)
	{
		final SituationStatusDialogFragment result = new SituationStatusDialogFragment();

		final Bundle bundle = new Bundle();
		bundle.putLong(ARG_SITUATION_ID, situationId);
		bundle.putString(ARG_SITUATION_NAME, situationName);
		bundle.putSerializable(ARG_SITUATION_STATUS, situationStatus);
		result.setArguments(bundle);

		return result;
	}

	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	    // getArguments must be non-null, so instances must come from newInstance.
	    this.situationId = getArguments().getLong(ARG_SITUATION_ID);
	    this.situationName = getArguments().getString(ARG_SITUATION_NAME);
	    // This cast is unchecked; the value is whatever newInstance stored under this key.
	    this.situationStatuses = 
	            (EnumSet<SituationState>)getArguments().getSerializable(ARG_SITUATION_STATUS);
    }

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.home_dialog_situation_status_title));

		// On Honeycomb or later, the builder's own context themes the rows. Older versions wrap
		// the activity in the light theme instead.
		this.inflater = LayoutInflater.from(PluginUtils.isHoneycombOrLater() ? builder.getContext()
		        : new ContextThemeWrapper(getActivity(), R.style.Theme_Locale_Light));
		
		// The root is null because the dialog, not this call, attaches the view.
		final View rootView = this.inflater.inflate(R.layout.dialog_situation_status, null);
		this.statusContainer = (LinearLayout)rootView.findViewById(R.id.items);
		this.enabledCheckBox = (CheckBox)rootView.findViewById(R.id.toggle1);
		this.enabledCheckBox.setOnClickListener(this);

		final boolean isHoneycombOrLater = PluginUtils.isHoneycombOrLater();
		if (!isHoneycombOrLater)
		{
			// This is set only before Honeycomb, together with the light-theme inflater above.
			builder.setInverseBackgroundForced(true);
		}

		// Draws from the argument values right away, before either loader has delivered.
		this.updateStatusViews();

		builder.setView(rootView);

		return builder.create();
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Ids 0 and 1 must match the case labels in SituationNameLoaderCallbacks and
		// SituationStatusLoaderCallbacks respectively.
		getLoaderManager().initLoader(LOADER_ID_NAME, null, new SituationNameLoaderCallbacks(this));
		getLoaderManager().initLoader(LOADER_ID_STATUS, null, new SituationStatusLoaderCallbacks(this));
	}

	@Override
	public final void onClick(View v) {
		// By the time the click listener runs, the checkbox has already toggled, so isChecked is
		// the new state.
		boolean isChecked = this.enabledCheckBox.isChecked();
		trackEventPair("Home: Toggle situation", "New state", isChecked ? "On" : "Off");
		final ContentValues contentValues = new ContentValues(1);
		// The enabled column is stored as the integer 1 for on and 0 for off.
		contentValues.put("enabled", Integer.valueOf(isChecked ? 1 : 0));
		// The row is addressed by appending situationId to the content URI, so no selection is
		// needed.
		getActivity().getApplicationContext().getContentResolver().update(
                ContentUris.withAppendedId(SituationUris.CONTENT_URI, this.situationId)
                , contentValues, null, null);
		SituationService.sendUpdateBroadcast(getActivity().getApplicationContext(), null, false);
	}
}
