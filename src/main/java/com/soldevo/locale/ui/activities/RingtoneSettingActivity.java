/*
 * Shows the ringtone editor: after clearing corrupt intent extras and setting the title, it
 * validates any incoming bundle on first creation when the cached configuration allows it, then
 * adds RingtoneFragment to fragment_frame.
 */
package com.soldevo.locale.ui.activities;

import android.os.Bundle;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.Configuration2;
import com.soldevo.locale.LocaleApplication;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.RingtoneFragment;
import com.soldevo.locale.RingtoneSetting;

/**
 * Allows the user to select settings for individual ringtone settings.
 */
public final class RingtoneSettingActivity extends AbstractPluginActivity {

   @Override
   protected final void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      LocaleHelper.clearCorruptExtras(getIntent());
      LocaleHelper.clearCorruptBundle(getIntent()
            .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

      this.setContentView(R.layout.activity_edit_ringtone);

      this.setTitle(PluginUtils.isHoneycombOrLater() ? this.getString(R.string.app_name)
            : LocaleHelper.getBreadcrumbTitle(this.getApplicationContext(), this
                  .getIntent(), this.getString(R.string.ringtone_name)));

      if (null == savedInstanceState) {
         final Configuration2 config =
               LocaleApplication.getCache(this.getApplicationContext()).getConfiguration();

         // Validation runs only when a configuration is cached and its flag is true, with a
         // missing flag counting as true; a null configuration skips it.
         if (null != config
               && config.genericConfig.getBoolean("SXnNeC6drUbr3ebmcI0LvGkRc", true)) {

            final Bundle existingData =
                  this.getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

            if (null != existingData) {
               // A bundle that fails the check ends the activity with a RuntimeException.
               try {
                  RingtoneSetting.getInstance(this.getPackageName())
                        .checkBundle(existingData);
               } catch (final BundleException e) {
                  // This should never happen!
                  throw new RuntimeException(e);
               }
            }

         }

         // The fragment is added whether or not validation ran, and only on first creation, since
         // the fragment manager restores it after recreation.
         this.getSupportFragmentManager().beginTransaction()
               .add(R.id.fragment_frame, new RingtoneFragment(),
                     RingtoneFragment.class.getName()).commit();
      }
   }
}
