/*
 * Edits a charger condition as a single-choice list of plugged-in and unplugged rows. onCreateView
 * inflates the layout and fills mListView from the battery_charger_states array. On first creation
 * only, onViewCreated reads the host Activity's intent bundle, validates it and checks the
 * matching row. writeToIntent reverses this, turning the checked row into a type code and blurb.
 * mListView is shared by all three, so onCreateView must run before the others.
 */
package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Fragment to edit whether the phone is charging. This fragment is used by the condition editing Activity
 * to get user input.
 */
public final class BatteryChargerFragment extends Fragment implements PluginConfiguration {

   private ListView mListView;

   @Override
   public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_activity_edit_battery_charger, container, false);

      mListView = (ListView) view.findViewById(android.R.id.list);

      // Rows come from battery_charger_states. writeToIntent maps the checked position back to a
      // string ID, so the array may be reordered but may hold only the plugged-in and unplugged
      // entries.
      mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.battery_charger_states)));

      return view;
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      if (null == savedInstanceState) {
         // Skipped when restoring state, so the intent's stored value does not override what the
         // list already restored.
         final Bundle bundle = getActivity().getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

         if (null != bundle) {
            final PluginComponent bundleManager = com.soldevo.locale.conditions.BatteryConditionFactory.getInstance(getActivity().getPackageName(), com.soldevo.locale.ui.activities.BatteryConditionActivity.class.getName());

            try {
               // A bundle that fails validation becomes an unchecked exception, so the screen
               // fails instead of showing a half-applied state.
               bundleManager.checkBundle(bundle);
            } catch (BundleException e) {
               throw new RuntimeException(e);
            }

            // Type 3 selects the plugged-in row; every other value, such as 2, selects the
            // unplugged row, and the row index is then looked up by string ID.
            final int selectedStringId = 3 == bundle.getInt("com.soldevo.locale.condition.battery.extra.INT_TYPE") ? R.string.battery_pluggedin : R.string.battery_unplugged;

            mListView.setItemChecked(LocaleHelper.getTypedArrayIndex(getActivity().getApplicationContext(), R.array.battery_charger_states, selectedStringId), true);
         }

      }
   }

   @Override
   public final boolean writeToIntent(final Intent intent) {
      boolean rVal = true;
      // With no checked row, for example a new condition the user has not touched, nothing is
      // written and false is returned.
      if (AdapterView.INVALID_POSITION != mListView.getCheckedItemPosition()) {

         final int typeStringId = LocaleHelper.getTypedResourceId(getActivity().getApplicationContext(), R.array.battery_charger_states, mListView.getCheckedItemPosition());

         final Bundle bundle = new Bundle();

         // The codes 3 and 2 written here are the ones onViewCreated reads back.
         if (typeStringId == R.string.battery_pluggedin) {
            bundle.putInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", 3);
            intent.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.battery_pluggedin));
         } else if (typeStringId == R.string.battery_unplugged) {
            bundle.putInt("com.soldevo.locale.condition.battery.extra.INT_TYPE", 2);
            intent.putExtra("com.soldevo.locale.intent.extra.BLURB", getString(R.string.battery_unplugged));
         } else {
            throw new AssertionError();
         }

         // putExtra replaces any bundle already stored under this key instead of merging into it.
         intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);
      } else {
         rVal = false;
      }

      return rVal;
   }
}
