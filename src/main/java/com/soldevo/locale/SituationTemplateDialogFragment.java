/*
 * Lets the user pick a situation template and opens its editor. onCreateDialog gets the available
 * templates and wraps them in a SituationTemplateAdapter inside an AlertDialog. Choosing an item
 * records a tracking event for known templates and starts the editor for that template. With
 * exactly one template, the editor starts at once and the dialog is not shown.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * {@link SituationTemplateDialogFragment} displays a list of {@link SituationTemplate}s and
 * starts the editor for the selected one.
 */
public final class SituationTemplateDialogFragment extends
	TimedActivity implements
	DialogInterface.OnClickListener
{
	/**
	 * The adapter is kept so onClick can look up the chosen template by its index.
	 */
	private ArrayAdapter adapter = null;

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final List<SituationTemplate> situationTemplates = 
				SituationTemplate.getAvailableTemplates(getActivity().getApplicationContext());

		// A dialog is still built and returned below, but setShowsDialog(false) keeps it from
		// being displayed.
		if (1 == situationTemplates.size())
		{
			// If there is only 1 Situation Template, skip the selection step
			setShowsDialog(false);
			situationTemplates.get(0).startEditor(getActivity());
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The adapter's context is themed the same way as in SituationStatusDialogFragment.
		this.adapter = new SituationTemplateAdapter(
				PluginUtils.isHoneycombOrLater() ? builder.getContext() : new ContextThemeWrapper(getActivity(), R.style.Theme_Locale_Light), 
				situationTemplates);
		
		builder.setTitle(R.string.template_dialog_title);
		builder.setAdapter(this.adapter, this);
		return builder.create();
	}

	@Override
	public final void onCancel(final DialogInterface dialog)
	{
		super.onCancel(dialog);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Templates are told apart by templateId, which matches string resource ids. An unknown id
		// records no event but still starts the editor below.
		switch(((SituationTemplate)this.adapter.getItem(which)).templateId) {
		case R.string.template_no_template_title:
            // The no-template choice records two events; the other templates record one each.
            trackEventPair("Select situation template", "Template", "New situation");
            trackEventPair("Home: Launch Edit Situation", "Action", "Add");
            break;
		case R.string.template_home_title:
            trackEventPair("Select situation template", "Template", "At home");
            break;
		case R.string.template_work_title:
            trackEventPair("Select situation template", "Template", "At work");
            break;
		case R.string.template_meeting_title:
            trackEventPair("Select situation template", "Template", "Meeting");
            break;
		case R.string.template_asleep_title:
            trackEventPair("Select situation template", "Template", "Asleep");
            break;
		case R.string.template_face_down_title:
            trackEventPair("Select situation template", "Template", "Face down");
            break;
        default:
        	// IGNORED
		}
		// setShowsDialog(false) is called before the editor starts, as in the single-template
		// path.
		setShowsDialog(false);
		((SituationTemplate)this.adapter.getItem(which)).startEditor(getActivity());
	}
}
