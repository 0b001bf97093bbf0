/*
 * Shows a list of attribution strings as one HTML text block. newInstance stores the array in the
 * fragment's arguments, so the array survives when the fragment is recreated. onCreateView joins
 * the entries with line breaks and renders them, and hides the text view when the array is empty.
 */
package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment which displays attributions provided as a string array argument to
 * the newInstance() method.
 */
public final class LocationListAttributionsFragment extends Fragment {
   private static final String EXTRA_STRING_ARRAY_ATTRIBUTIONS = LocationListAttributionsFragment.class
         .getName() + ".extra.STRING_ARRAY_ATTRIBUTIONS";

   static LocationListAttributionsFragment newInstance(final String[] attributions) {
      // Rejecting null here lets onCreateView read the array's length without a check.
      if (null == attributions) {
         throw new IllegalArgumentException("attributions cannot be null");
      }

      final LocationListAttributionsFragment fragment = new LocationListAttributionsFragment();

      final Bundle arguments = new Bundle();
      arguments.putStringArray(EXTRA_STRING_ARRAY_ATTRIBUTIONS, attributions);
      fragment.setArguments(arguments);

      return fragment;
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
         final Bundle savedInstanceState) {

      final View view = inflater.inflate(R.layout.fragment_activity_location_attributions, container, false);
      final TextView textView = (TextView) view.findViewById(R.id.text1);

      final StringBuilder stringBuilder = new StringBuilder();
      // The array comes from the arguments set in newInstance, so this method relies on the
      // fragment being created through it.
      final String[] stringArray = getArguments().getStringArray(EXTRA_STRING_ARRAY_ATTRIBUTIONS);

      final int attributionSourceCount = stringArray.length;

      if (attributionSourceCount > 0) {
         textView.setVisibility(View.VISIBLE);

         /*
          * Generate a pretty attribution source string
          */
         int i = 0;
         while (i < attributionSourceCount) {

            stringBuilder.append(stringArray[i]);

            // The separator goes only between entries: {"A", "B", "C"} becomes "A<br>B<br>C", with
            // no trailing break.
            if (i < attributionSourceCount - 1) {
               stringBuilder.append("<br>");
            }

            i++;
         }

         final Object[] args = {stringBuilder.toString()};
         // Html.fromHtml turns the <br> separators into line breaks and also renders any markup in
         // the entries themselves.
         textView.setText(Html.fromHtml(stringBuilder.toString()));

      } else {
         /*
          * Hide the text when there are no attributions.
          */
         textView.setVisibility(View.GONE);
      }

      return view;

   }
}
