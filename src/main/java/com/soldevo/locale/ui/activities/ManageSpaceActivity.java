/*
 * Shows the manage-space screen: it clears corrupt intent extras, sets the layout and adds a
 * ManageSpaceFragment tagged with its class name but given no container view id.
 */
package com.soldevo.locale.ui.activities;

import android.os.Bundle;

import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.ManageSpaceFragment;
import com.soldevo.locale.R;
import com.soldevo.locale.TrackedActivity;

public final class ManageSpaceActivity extends TrackedActivity {

   @Override
   protected final void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      LocaleHelper.clearCorruptExtras(getIntent());
      LocaleHelper.clearCorruptBundle(getIntent()
            .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

      this.setContentView(R.layout.activity_manage_space);

      // Added only on first creation; after recreation the fragment manager restores it, so adding
      // it again would create a duplicate.
      if (null == savedInstanceState) {
         getSupportFragmentManager().beginTransaction()
               .add(new ManageSpaceFragment(),
                     ManageSpaceFragment.class.getName()).commit();
      }
   }
}
