/*
 * Hosts the screen for ordering situations by priority: it sets the title and layout and, on first
 * creation, adds to fragment_frame a list fragment chosen by platform version, tagged with its
 * class name.
 */
package com.soldevo.locale.ui.activities;

import android.os.Bundle;

import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.SituationPriorityListFragment;
import com.soldevo.locale.SituationListHoneycombFragment;
import com.soldevo.locale.TrackedActivity;

public final class SituationPriorityActivity extends TrackedActivity {

   @Override
   public final void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The title is a fixed string resource; unlike the plugin editors, this screen builds no
      // breadcrumb from the intent.
      this.setTitle(R.string.home_prioritize_title);
      this.setContentView(R.layout.activity_situation_priority);

      // The fragment is added only on first creation. Honeycomb and later get
      // SituationListHoneycombFragment; earlier versions get SituationPriorityListFragment.
      if (null == savedInstanceState) {
         if (PluginUtils.isHoneycombOrLater() ) {
            this.getSupportFragmentManager().beginTransaction()
                  .add(R.id.fragment_frame, new SituationListHoneycombFragment(),
                        SituationListHoneycombFragment.class.getName()).commit();
         } else {
            this.getSupportFragmentManager().beginTransaction()
                  .add(R.id.fragment_frame, new SituationPriorityListFragment(),
                        SituationPriorityListFragment.class.getName()).commit();
         }

      }
   }
}
