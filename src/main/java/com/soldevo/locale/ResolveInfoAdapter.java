/*
 * Binds ResolveInfoItem entries to list rows, where each row shows the item's text with its
 * activity or application icon drawn to the left. The constructor caches an inflater, the platform
 * app icon size and a padding dimension. getView reuses recycled rows through a tag that holds
 * each row's text view.
 */
package com.soldevo.locale;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * {@link ArrayAdapter} that displays {@link ResolveInfoItem}s.
 */
public final class ResolveInfoAdapter extends ArrayAdapter<ResolveInfoItem> {
    private final LayoutInflater inflater;

    /**
     * Edge length in pixels, used for both the width and the height of each icon's bounds.
     */
    private final int iconSize;

    private final int padding;

    private final int layoutResource;

    /**
     * Constructor
     * 
     * @param context
     *            Current context
     * @param layoutResource
     *            Layout to use
     */
    public ResolveInfoAdapter(final Context context, final int layoutResource) {
        super(context, layoutResource, android.R.id.text1);

        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

        this.padding = context.getResources().getDimensionPixelSize(R.dimen.drawable_padding);

        this.layoutResource = layoutResource;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final ResolveInfoItem item = this.getItem(position);

        TextView text1 = null;

        final View output;
        if (convertView == null) {
            output = this.inflater.inflate(layoutResource, parent, false);

            text1 = (TextView)output.findViewById(android.R.id.text1);

            text1.setCompoundDrawablePadding(this.padding);

            // The text view is stored as the row's tag so that recycled rows skip the findViewById
            // lookup.
            output.setTag(text1);
        } else {

            // set the text view
            text1 = (TextView)convertView.getTag();
            output = convertView;
        }

        text1.setText(item.toString());

        final Drawable icon;
        // An activity icon resource of 0 means the activity declares no icon of its own, so the
        // owning application's icon is used instead.
        if (0 != item.resolveInfo.activityInfo.icon) {
            icon = item.resolveInfo.loadIcon(item.packageManager);
        } else {
            icon = item.resolveInfo.activityInfo.applicationInfo.loadIcon(item.packageManager);
        }
        // setCompoundDrawables draws using the drawable's own bounds, so they must be set first;
        // for example, a 48 pixel size gives a 48 by 48 square.
        icon.setBounds(0, 0, iconSize, iconSize);

        text1.setCompoundDrawables(icon, null, null, null);

        return output;
    }
}
