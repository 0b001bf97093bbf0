/*
 * Binds each situation row of the cursor to a list item with a name, a status icon and a delete
 * icon, and handles clicks on them. newView inflates the row and makes the adapter the click
 * listener of the row and both icons. bindView stores the situation id, and on the icons also the
 * name, as view tags, and picks the icons from the fragment's situationStatuses map. onClick reads
 * those tags back: a row click opens EditSituationActivity for that id, the status icon opens
 * SituationStatusDialogFragment and the delete icon opens DeleteSituationDialogFragment, each only
 * if it is not already showing.
 */
package com.soldevo.locale;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevo.locale.ui.activities.EditSituationActivity;

import java.util.EnumSet;

/**
 * A cursor adapter which backs the situation list view.
 */
final class SituationListAdapter extends CursorAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;

    private SituationListFragment fragment;

    /**
     * Constructor.
     * 
     * @param fragment instance of {@link SituationListFragment}. Cannot be {@code null}.
     * @param context {@link Context}. Cannot be {@code null}.
     */
    public SituationListAdapter(final SituationListFragment fragment, final Context context) {
        // Starts with no cursor and with flags 0, so the adapter neither requeries nor registers a
        // content observer; SituationCursorCallbacks supplies cursors later through swapCursor.
        super(context, null, 0);
        this.fragment = fragment;
        // mContext is the context field filled in by the CursorAdapter constructor above.
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false because the list view attaches the row itself; parent still
        // supplies the layout parameters.
        final View view = this.inflater.inflate(R.layout.list_item_situation, parent, false);

        final ImageView image1 = (ImageView) view.findViewById(R.id.icon1);

        final TextView text = (TextView) view.findViewById(R.id.text1);

        final ImageView image2 = (ImageView) view.findViewById(R.id.icon2);

        // Listeners are set once per inflated view. Because rows are recycled, the data a click
        // acts on comes from the tags that bindView rewrites on every bind.
        view.setOnClickListener(this);
        image1.setOnClickListener(this);
        image2.setOnClickListener(this);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        final ImageView image1 = (ImageView) view.findViewById(R.id.icon1);

        final TextView text = (TextView) view.findViewById(R.id.text1);

        final ImageView image2 = (ImageView) view.findViewById(R.id.icon2);

        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        /*
         * image1 and image2 carry their own tags, because they handle their own onClick events
         */
        view.setTag(R.id.tag_long, Long.valueOf(id));
        // The tags are keyed by resource ids, so the id and the name can sit on the same view
        // without overwriting each other.
        image2.setTag(R.id.tag_string, name);
        image2.setTag(R.id.tag_long, Long.valueOf(id));
        image1.setTag(R.id.tag_long, Long.valueOf(id));
        image1.setTag(R.id.tag_string, name);

        final long priority = cursor.getLong(cursor.getColumnIndexOrThrow("priority"));

        text.setText(name);

        // A priority of Integer.MAX_VALUE hides the delete icon, and any other priority shows it;
        // both branches are needed because recycled rows keep the visibility of their last bind.
        if (Integer.MAX_VALUE == priority) {
            image2.setVisibility(View.GONE);
        } else {
            image2.setVisibility(View.VISIBLE);
        }

        if (null == this.fragment.situationStatuses) {
            /*
             * This case would occur if the Loader has not yet reported its results.
             */
            image1.setImageResource(R.drawable.situation_status_none);
        } else {
            // Map keys are boxed Long ids, so the lookup boxes id to match. The cast assumes that
            // the status loader stores EnumSet<SituationState> values.
            final EnumSet<SituationState> situationState = (EnumSet<SituationState>) this.fragment.situationStatuses.get(Long.valueOf(id));

            @SuppressWarnings("unused")
            final Object[] array = { Long.valueOf(id), situationState };

            // The checks run in order, so ERROR wins over everything else. For example, {ENABLED,
            // ACTIVE, ERROR} shows the error icon, {ACTIVE} without ENABLED shows the disabled
            // icon, and {ENABLED} on its own shows the enabled icon.
            if (null == situationState) {
                /*
                 * No status is known for this situation yet.
                 */
                image1.setImageResource(R.drawable.situation_status_none);
            } else if (situationState.contains(SituationState.ERROR)) {
                image1.setImageResource(R.drawable.situation_status_error);
            } else if (!situationState.contains(SituationState.ENABLED)) {
                image1.setImageResource(R.drawable.situation_status_disabled);
            } else if (situationState.contains(SituationState.ACTIVE)) {
                image1.setImageResource(R.drawable.situation_status_active);
            } else {
                image1.setImageResource(R.drawable.situation_status_enabled);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View v) {
        // A click on the row itself is told apart from the icons by the view type: the row root is
        // a LinearLayout, and the icons are ImageViews.
        if (v instanceof LinearLayout) {
            fragment.trackEventPair("Home: Launch Edit Situation", "Action", "Edit");

            final Intent intent = new Intent(this.fragment.getActivity().getApplicationContext(), EditSituationActivity.class);
            // The situation to edit is passed as a content URI made of CONTENT_URI with the id
            // appended.
            intent.setData(ContentUris.withAppendedId(SituationUris.CONTENT_URI, ((Long) v.getTag(R.id.tag_long)).longValue()));

            // The breadcrumb is the app name before Honeycomb and null from Honeycomb on.
            intent.putExtra("com.soldevo.locale.intent.extra.BREADCRUMB",
                    (PluginUtils.isHoneycombOrLater()) ?
                            null :
                            fragment.getString(R.string.app_name));

            this.fragment.startActivity(intent);
        } else if (v instanceof ImageView) {
            if (R.id.icon1 == v.getId()) {
                // The tag lookup stops a second dialog from opening on a quick double tap.
                if (null == this.fragment.getFragmentManager().findFragmentByTag(SituationStatusDialogFragment.class.getName())) {
                    this.fragment.trackView("Home: Click situation status button");

                    // Passes along the current status set, or null when statuses have not loaded
                    // yet; the Long tag is used directly as the map key.
                    SituationStatusDialogFragment.newInstance(((Long) v.getTag(R.id.tag_long)).longValue(), (String) v.getTag(R.id.tag_string),
                            (null == this.fragment.situationStatuses) ?
                                    null :
                                    (EnumSet) this.fragment.situationStatuses.get(v.getTag(R.id.tag_long)))
                            .show(this.fragment.getFragmentManager(), SituationStatusDialogFragment.class.getName());
                }
            } else if (R.id.icon2 == v.getId()) {
                if (null == this.fragment.getFragmentManager().findFragmentByTag(DeleteSituationDialogFragment.class.getName())) {
                    this.fragment.trackView("Home: Click delete situation button");

                    DeleteSituationDialogFragment.newInstance(((Long) v.getTag(R.id.tag_long)).longValue(), (String) v.getTag(R.id.tag_string))
                            .show(this.fragment.getFragmentManager(), DeleteSituationDialogFragment.class.getName());
                }
            }
        }
    }
}
