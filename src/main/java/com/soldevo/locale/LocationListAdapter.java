/*
 * Turns an ObservableUiModel into rows for a single-choice location list. setData rebuilds two
 * parallel lists: the UiLocation rows, and an integer row type for each row. It also rebuilds a
 * map from submitted rows to their postal address type. getView uses the row type to pick each
 * row's header and shows the location title as the subtitle. The adapter does not observe the
 * model, so callers must call setData again after each change.
 */
package com.soldevo.locale;

import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldevo.locale.location.representation.StrictLocation;
import com.soldevo.locale.ui.activities.LocationConditionActivity;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class LocationListAdapter extends BaseAdapter {
   /**
    * List of locations shown by this adapter.
    */
   private final List locations = new LinkedList();

   /**
    * A list of types for each object in {@link #locations}.
    */
   private final List locationTypes = new LinkedList();

   /**
    * Postal address type of each submitted location.
    */
   private final Map sourceLabels = new IdentityHashMap();

   /**
    * Context used for obtaining system services.
    */
   private final Context appContext;

   public LocationListAdapter(final Context context) {
      super();

      // Only the application context is kept, so the adapter does not hold the activity; it is
      // used to inflate rows and to read strings and the configured value.
      appContext = context.getApplicationContext();
   }

   public void setData(final ObservableUiModel model) {
      // A null model leaves the current rows untouched and sends no change notification.
      if (null != model) {
         /*
          * Clear the existing data and build the new data
          */
         locations.clear();
         sourceLabels.clear();
         locationTypes.clear();

         // Stays -1 when the model has no primary; it is read below only when a primary exists.
         int selectedIndex = -1;

         /*
          * Populate the entire list.
          * Types: 0 current, 1 previous, 2 search result, 3 submitted, 4 selected.
          */
         {
            // Row order is fixed: secondary (type 1), primary (type 4), tertiary (type 0), then
            // submitted entries (type 3) and search results (type 2). With a secondary present the
            // primary lands at index 1; without one it lands at 0.
            if (null != model.getSecondary()) {
               locations.add(model.getSecondary());
               locationTypes.add(1);
            }

            if (null != model.getPrimary()) {

               selectedIndex = locations.size();
               locations.add(model.getPrimary());
               locationTypes.add(4);
            }

            if (null != model.getTertiary()) {
               locations.add(model.getTertiary());
               locationTypes.add(0);
            }

            // Passed as both trailing UiLocation arguments for places that are not within the
            // tertiary location.
            final int timeout = LocationConditionActivity.getConfiguredInt(appContext);

            if (null != model.getList()) {
               final Iterator iterator = model.getList().iterator();
               while (iterator.hasNext()) {
                  // Each element pairs a PlaceSearchResult with an Integer postal address type.
                  // Only the first place of each result is used, so every result must hold at
                  // least one place.
                  final SerializablePair pair = (SerializablePair) iterator.next();
                  final PlaceSearchResult searchResponse = (PlaceSearchResult) pair.first;

                  final PlaceDetails searchResult = searchResponse.getPlaces().get(0);

                  final UiLocation location;
                  // Coordinates are kept in microdegrees, so dividing by 1E6 gives degrees; for
                  // example, 37422000 becomes 37.422. A place that LocaleHelper.isWithinTarget
                  // finds inside the tertiary location takes the tertiary radius; any other place
                  // takes the configured value.
                  if (null != model.getTertiary() && LocaleHelper.isWithinTarget(new StrictLocation(searchResult.getLatitudeE6() / 1E6, searchResult.getLongitudeE6() / 1E6, model.getTertiary().radiusMeters, 0.0F, 0L), new StrictLocation(model.getTertiary().latitudeE6 / 1E6, model.getTertiary().longitudeE6 / 1E6, model.getTertiary().radiusMeters, 0.0F, 0L))) {
                     location = new UiLocation(searchResult.getAddress(), searchResult.getLatitudeE6(), searchResult.getLongitudeE6(), model.getTertiary().radiusMeters, model.getTertiary().radiusMeters);
                  }
                  else  {
                     location = new UiLocation(searchResult.getAddress(), searchResult.getLatitudeE6(), searchResult.getLongitudeE6(), timeout, timeout);
                  }

                  locations.add(location);
                  locationTypes.add(3);
                  // The map is keyed by identity, so getView finds the label for this exact row
                  // object even if another row is equal to it.
                  sourceLabels.put(location, pair.second);
               }
            }

            if (null != model.getDetails()) {
               // Search results get no label entry, and getView never reads sourceLabels for type
               // 2 rows.
               final Iterator iterator = ((List) model.getDetails().getPlaces()).iterator();
               while (iterator.hasNext()) {
                  final PlaceDetails searchResult = (PlaceDetails) iterator.next();
                  final UiLocation location;
                  if (null != model.getTertiary() && LocaleHelper.isWithinTarget(new StrictLocation(searchResult.getLatitudeE6() / 1E6, searchResult.getLongitudeE6() / 1E6, model.getTertiary().radiusMeters, 0.0F, 0L), new StrictLocation(model.getTertiary().latitudeE6 / 1E6, model.getTertiary().longitudeE6 / 1E6, model.getTertiary().radiusMeters, 0.0F, 0L))) {
                     location = new UiLocation(searchResult.getAddress(), searchResult.getLatitudeE6(), searchResult.getLongitudeE6(), model.getTertiary().radiusMeters, model.getTertiary().radiusMeters);
                  }
                  else  {
                     location = new UiLocation(searchResult.getAddress(), searchResult.getLatitudeE6(), searchResult.getLongitudeE6(), timeout, timeout);
                  }
                  locations.add(location);
                  locationTypes.add(2);
               }
            }
         }

         /*
          * Remove the selected entry when another entry equals it
          */
         final Object[] args = {this};
         // If a non-selected row equals the primary, the selected copy is dropped, so the location
         // appears once. selectedIndex still points at it, because only this one row is removed
         // before the loop stops.
         if (null != model.getPrimary()) {

            for (int i = 0; i < locations.size(); i++) {
               if (model.getPrimary().equals(locations.get(i))) {
                  // Skipping type 4 stops the primary from matching its own row.
                  if (4 != (Integer) locationTypes.get(i)) {
                     locations.remove(selectedIndex);
                     locationTypes.remove(selectedIndex);
                     break;
                  }
               }
            }
         }

         notifyDataSetChanged();
      }

      final Object[] args = {this};
   }

   @Override
   public int getCount() {

      return locations.size();
   }

   @Override
   public Object getItem(final int position) {
      return locations.get(position);
   }

   @Override
   public long getItemId(final int position) {
      /*
       * Not used
       */
      return 0;
   }

   @Override
   public int getItemViewType(final int position) {
      // Row types run from 0 to 4, which fits getViewTypeCount's 5, so the list reuses views only
      // for rows of the same type.
      return (Integer) locationTypes.get(position);
   }

   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent) {
      View view;
      // A new row wraps the inflated two-line layout in CheckableLinearLayout. That layout needs a
      // Checkable view or direct child, and it lets single-choice mode mark the row.
      if (null == convertView) {
         final LayoutInflater inflater = (LayoutInflater) appContext
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         view = new CheckableLinearLayout(appContext, inflater
               .inflate(R.layout.list_item_2_single_choice, parent, false));
      } else {
         view = convertView;
      }

      final TextView title = (TextView) view.findViewById(R.id.text1);
      final TextView subtitle = (TextView) view.findViewById(R.id.text2);

      final UiLocation data = (UiLocation) getItem(position);

      switch (getItemViewType(position)) {

         case 1: {
            title.setText(R.string.location_nomaps_previous_location_header);
            break;
         }
         case 0: {
            /*
             * When the current location has no title, show its latitude and
             * longitude instead.
             */
            title.setText(R.string.location_nomaps_current_location_header);

            // A current location without a title shows its coordinates as degrees through the
            // location_coordinate string. The method returns early so the subtitle is not
            // overwritten with the null title.
            if (null == data.title) {
               subtitle.setText(appContext
                     .getString(R.string.location_coordinate, data.latitudeE6 / 1E6, data.longitudeE6 / 1E6));
               return view;
            }

            break;
         }
         case 3: {

            // The stored Integer is a ContactsContract postal address type. Its label is a
            // platform resource, so it is read through Resources.getSystem() rather than the app's
            // resources.
            final int labelId = ContactsContract.CommonDataKinds.StructuredPostal
                  .getTypeLabelResource(((Integer) sourceLabels.get(locations.get(position))).intValue());
            final String label = Resources.getSystem().getString(labelId);

            title.setText(label);

            break;
         }
         case 2: {
            title.setText(R.string.location_nomaps_search_results_header);
            break;
         }

         case 4: {
            title.setText(R.string.location_nomaps_selected_location_header);
            break;
         }

         // An unknown type returns the row without changing its text.
         default: {
            return view;
         }
      }

      // Reached by types 1 to 4 and by current locations that have a title.
      subtitle.setText(data.title);

      return view;
   }

   @Override
   public int getViewTypeCount() {
      return 5;
   }

   @Override
   public String toString() {
      return String
            .format("LocationAdapter [mData=%s, mDataMetadata=%s, mTypes=%s]", locations, locationTypes, sourceLabels);
   }
}
