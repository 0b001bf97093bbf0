/*
 * Lets the user choose face up or face down as a condition and returns that choice to the caller
 * as a bundle plus a readable blurb. onCreate fills a single-choice list from a string array and,
 * on first creation, validates any incoming bundle and checks the matching row. finish turns the
 * checked row back into a bundle and sets RESULT_OK, unless don't-save is set or no row is
 * checked.
 */
package com.soldevo.locale.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.OrientationConditionPlugin;
import com.soldevo.locale.PluginComponent;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;

/**
 * Allows the user to select their desired orientation state to use as a
 * condition.
 */
public final class OrientationConditionActivity extends AbstractPluginActivity {

   private ListView stateList = null;

   @Override
   public final void finish() {

      /*
       * Only return a result if the user didn't choose to discard changes and
       * an item is selected.
       */
      if (!dontSave) {
         final int checkedPositon = this.stateList.getCheckedItemPosition();
         if (ListView.INVALID_POSITION != checkedPositon) {

            // The checked position is mapped through the typed array to that row's string resource
            // id, so the comparison below depends on the resource and not on row order.
            final int offset =
                  LocaleHelper.getTypedResourceId(this.getApplicationContext(),
                        R.array.orientation_states, checkedPositon);

            final Intent intent = new Intent();
            final Bundle bundle;
            // Face up becomes type 1 and face down type 2, and the blurb is the label of the
            // bundle just built; any other row fails with an AssertionError.
            if (R.string.orientation_face_up == offset) {
               bundle = OrientationConditionPlugin.createBundle(1);
               final String blurb =
                     OrientationConditionPlugin.getTypeLabel(this.getApplicationContext(),
                           bundle);
               intent.putExtra("com.soldevo.locale.intent.extra.BLURB", blurb);
            } else if (R.string.orientation_face_down == offset) {
               bundle = OrientationConditionPlugin.createBundle(2);
               final String blurb =
                     OrientationConditionPlugin.getTypeLabel(this.getApplicationContext(),
                           bundle);
               intent.putExtra("com.soldevo.locale.intent.extra.BLURB", blurb);
            } else {
               throw new AssertionError();
            }

            intent.putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle);

            this.setResult(RESULT_OK, intent);
         }
      }

      // When no result is set above, the activity's result stays as it was.
      super.finish();
   }

   @Override
   public final void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      LocaleHelper.clearCorruptExtras(getIntent());
      LocaleHelper.clearCorruptBundle(getIntent()
            .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

      this.setContentView(R.layout.activity_edit_orientation);

      this.setTitle(PluginUtils.isHoneycombOrLater() ? this
            .getString(R.string.app_name) : LocaleHelper.getBreadcrumbTitle(
            this.getApplicationContext(), this.getIntent(),
            this.getString(R.string.orientation_name)));

      this.stateList = (ListView) findViewById(R.id.list);
      final ArrayAdapter adapter =
            new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
                  android.R.id.text1,
                  this.getResources().getStringArray(R.array.orientation_states));
      this.stateList.setAdapter(adapter);

      // The incoming bundle is read only on first creation.
      if (null == savedInstanceState) {
         final Bundle existingData =
               this.getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

         if (null != existingData) {
            final PluginComponent manager =
                  OrientationConditionPlugin.getInstance(this.getPackageName());
            try {
               // An invalid bundle makes checkBundle throw, and that is rethrown unchecked, ending
               // the activity.
               manager.checkBundle(existingData);

               final int orientationState =
                     existingData.getInt("com.soldevo.locale.condition.orientation.extra.INT_TYPE");
               // Type 1 maps to face up and every other value to face down.
               final int currentSelection =
                     (1 == orientationState ? R.string.orientation_face_up
                           : R.string.orientation_face_down);

               // Reverse lookup from the chosen string resource id to its row index in the same
               // array.
               final int currentSelectionIndex =
                     LocaleHelper.getTypedArrayIndex(this.getApplicationContext(),
                           R.array.orientation_states, currentSelection);

               this.stateList.setItemChecked(currentSelectionIndex, true);
            } catch (final BundleException e) {
               // This should never happen!
               throw new RuntimeException(e);
            }
         }

      }
   }
}
