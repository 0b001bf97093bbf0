/*
 * Renders each SituationTemplate as a list row. ArrayAdapter fills text1, and this adapter adds
 * the description to text2. A row's description view is hidden when the description is empty.
 */
package com.soldevo.locale;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class SituationTemplateAdapter extends
	ArrayAdapter<SituationTemplate>
{
	/* package */SituationTemplateAdapter(final Context context, final List<SituationTemplate> situationTemplates)
	{
		// ArrayAdapter writes each item's toString into text1 of the given row layout.
		super(context, R.layout.list_item_situation_template, R.id.text1, situationTemplates);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent)
	{
		// The superclass handles view recycling and text1, so only text2 needs filling here.
		final View result = super.getView(position, convertView, parent);

		result.findViewById(R.id.text1);
		final TextView descriptionView = (TextView) result.findViewById(R.id.text2);

		SituationTemplate situationTemplate = getItem(position);

		descriptionView.setText(situationTemplate.getDescription());
		
		// Visibility is set in both branches because a recycled view may arrive hidden from an
		// earlier item. A null or empty description hides text2.
		if (TextUtils.isEmpty(situationTemplate.getDescription()))
		{
			descriptionView.setVisibility(View.GONE);
		}
		else
		{
			descriptionView.setVisibility(View.VISIBLE);
		}

		return result;
	}
}
