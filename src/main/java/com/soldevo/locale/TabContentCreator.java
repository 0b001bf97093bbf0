package com.soldevo.locale;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty placeholder view; the tab's fragment supplies the real content.
 */
final class TabContentCreator implements TabHost.TabContentFactory {
    private final Context context;

    TabContentCreator(final Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(final String tag) {
        final View v = new View(context);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }
}
