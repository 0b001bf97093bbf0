/*
 * Builds the add button's pick list anew on each press from the fragment's factory map. It checks
 * every component against the situation's component rows and drops the ones already there, except
 * when the fragment's type is 0. It sorts the rest by label and shows them in a dialog, and the
 * picked entry opens the fragment's plugin editor.
 */
package com.soldevo.locale;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;

import com.soldevo.locale.ui.activities.EditSituationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The add button of an {@link EditSituationFragment}: lists the installed conditions or settings and
 * opens the editor of the one picked. A setting the situation already holds is not offered again.
 */
/* package */final class SaveClickListener implements View.OnClickListener
{
    private final EditSituationFragment fragment;
    private final ArrayList<ContentValues> components;

    /* package */SaveClickListener(final EditSituationFragment fragment, final ArrayList<ContentValues> components)
    {
        this.fragment = fragment;
        this.components = components;
    }

    @Override
    public void onClick(final View v)
    {
        // The helper supplies the labels used for both sorting and display.
        final PluginViewHelper helper = EditSituationActivity.getHelper((EditSituationActivity) fragment.getActivity());
        final List<PluginComponent> choices = new ArrayList<PluginComponent>();
        for (final Object o : fragment.factoryMap.values())
        {
            final PluginComponent component = (PluginComponent) o;
            boolean present = false;
            for (final ContentValues values : components)
            {
                // A row matches only if both package and activity class are equal, and the OR over
                // all rows means one match is enough: a component with package p and class A is
                // present if any row holds p and A.
                present |= component.packageName.equals(values.getAsString("package"))
                        && component.activityClassName.equals(values.getAsString("activity_class"));
            }
            // With type 0 every component is offered even if present, so the same condition can be
            // added twice.
            if (0 == fragment.type || !present)
            {
                choices.add(component);
            }
        }
        Collections.sort(choices, new Comparator<PluginComponent>()
        {
            @Override
            public int compare(final PluginComponent a, final PluginComponent b)
            {
                // Case is ignored, so "alarm" sorts before "Bluetooth".
                return helper.getLabel(a).compareToIgnoreCase(helper.getLabel(b));
            }
        });
        // Labels are filled in the sorted order of choices, so the dialog's index which maps
        // straight back to choices.get(which).
        final String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++)
        {
            labels[i] = helper.getLabel(choices.get(i));
        }
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(0 == fragment.type ? R.string.editsituation_dialog_addcondition_title : R.string.editsituation_dialog_addsetting_title)
                .setItems(labels, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        fragment.launchPluginEditor(null, choices.get(which), true, true);
                    }
                }).show();
    }
}
