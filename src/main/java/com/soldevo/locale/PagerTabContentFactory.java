package com.soldevo.locale;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab of a {@link TabHost} an empty, zero-sized content view: the pages are shown by the
 * ViewPager that {@link TabPagerController} keeps in step with the tabs, or by the tab's fragment
 * ({@link FragmentTabChangeListener}).
 */
final class PagerTabContentFactory implements TabHost.TabContentFactory {
    private final Context context;

    PagerTabContentFactory(final Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(final String tag) {
        final View view = new View(context);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}
