/*
 * Edits a shortcut setting through two tabs, apps and shortcuts, each backed by a fragment that
 * TabPagerController keeps in step between the TabHost and a ViewPager. Tab tags are the fragment
 * class names. After recreation the selected tab comes from saved state; on first launch it
 * follows the type in an incoming bundle, and onSaveInstanceState stores it again. finish only
 * changes the result when don't-save is set.
 */
package com.soldevo.locale.ui.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.soldevo.locale.AbstractPluginActivity;
import com.soldevo.locale.AppShortcutFragment;
import com.soldevo.locale.BundleException;
import com.soldevo.locale.LocaleHelper;
import com.soldevo.locale.PluginUtils;
import com.soldevo.locale.R;
import com.soldevo.locale.ShortcutListFragment;
import com.soldevo.locale.ShortcutSetting;
import com.soldevo.locale.TabPagerController;

/**
 * Allows the user to select an app or a shortcut for a shortcut setting.
 */
public final class ShortcutSettingActivity extends AbstractPluginActivity {

   /**
    * Saved-state key for the selected tab tag, derived from this class's name.
    */
   private static final String TAB_TAG_KEY =
         ShortcutSettingActivity.class.getName() + ".extra.STRING_TAB_TAG"; //$NON-NLS-1$

   /**
    * Holds the tab list.
    */
   private TabHost tabHost = null;

   @Override
   public final void finish() {

      /*
       * If the user chose not to save, cancel the result.
       */
      if (this.dontSave) {
         // Otherwise the result already set elsewhere is kept unchanged.
         this.setResult(RESULT_CANCELED);
      }

      super.finish();
   }

   @Override
   protected final void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      LocaleHelper.clearCorruptExtras(this.getIntent());
      LocaleHelper.clearCorruptBundle(this.getIntent()
            .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

      this.setContentView(R.layout.activity_edit_shortcut);

      this.setTitle(PluginUtils.isHoneycombOrLater() ? this
            .getString(R.string.app_name) : LocaleHelper.getBreadcrumbTitle(
            this.getApplicationContext(), this.getIntent(),
            this.getString(R.string.shortcut_name)));

      this.tabHost = (TabHost) this.findViewById(android.R.id.tabhost);

      final ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
      final TabPagerController controller =
            new TabPagerController(this, this.tabHost, pager);

      // A TabHost found through findViewById must be set up before any tab is added.
      this.tabHost.setup();

      controller.addTab(
            this.tabHost
                  .newTabSpec(AppShortcutFragment.class.getName())
                  .setIndicator(
                        this.getString(R.string.shortcut_tab_apps)), AppShortcutFragment.class);

      controller.addTab(
            this.tabHost
                  .newTabSpec(ShortcutListFragment.class.getName())
                  .setIndicator(
                        this.getString(R.string.shortcut_tab_shortcuts)), ShortcutListFragment.class);

      if (null != savedInstanceState) {
         // Restores the tab that was selected when the state was saved.
         this.tabHost.setCurrentTabByTag(savedInstanceState.getString(TAB_TAG_KEY));
      } else {
         final Bundle existingBundle =
               this.getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

         if (null != existingBundle) {
            try {
               // An invalid bundle is rethrown unchecked, ending the activity.
               ShortcutSetting.getInstance(this.getPackageName())
                     .checkBundle(existingBundle);
            } catch (final BundleException e) {
               // This should never happen!
               throw new RuntimeException(e);
            }

            // "app" selects the apps tab and "shortcut" the shortcuts tab; any other or missing
            // type leaves the tab that TabHost shows by default.
            if ("app".equals(existingBundle.getString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE"))) {
               this.tabHost.setCurrentTabByTag(AppShortcutFragment.class.getName());
            } else if ("shortcut".equals(existingBundle.getString("com.soldevo.locale.setting.shortcut.extra.STRING_TYPE"))) {
               this.tabHost.setCurrentTabByTag(ShortcutListFragment.class.getName());
            }
         }
      }
   }

   @Override
   protected final void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      // Looked up again by id rather than through the field; it is the same view found in
      // onCreate.
      final TabHost tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
      outState.putString(TAB_TAG_KEY, tabHost.getCurrentTabTag());
   }
}
