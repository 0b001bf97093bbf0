package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment which displays the current locations available to the user and
 * handles loading attributions.
 */
public final class LocationListFragment extends ListFragment implements Observer {

   /**
    * The {@link ObservableUiModel} which stores the current state of the UI.
    */
   private ObservableUiModel locationModel = null;

   /**
    * Created in onCreate(Bundle) and attached to the list in onActivityCreated(Bundle), so it exists before the list uses
    * it.
    */
   private LocationListAdapter adapter = null;

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      View view =
            inflater.inflate(R.layout.fragment_activity_edit_location_list, container, false);

      LocaleHelper.assignViewIds(view);

      return view;
   }

   /**
    * Performs initialization tasks for this Fragment.
    * <ul>
    * <li>Creates the list adapter
    * </ul>
    *
    * @param savedInstanceState A {@code Bundle} containing the state of this
    * fragment. Not used by this fragment.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      adapter = new LocationListAdapter(getActivity());
   }

   /**
    * Perform initialization tasks related to the View, such as setting the
    * list view preferences.
    *
    * @param view the view returned from {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
    * @param savedInstanceState A {@code Bundle} containing the state of this
    * fragment. Not used by this fragment.
    */
   @Override
   public void onViewCreated(final View view, final Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Single choice mode lets selectCurrentItem mark the primary location as checked.
      getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
   }

   @Override
   public void onListItemClick(final ListView l, final View v, final int position, final long id) {
      super.onListItemClick(l, v, position, id);
      // The tapped row becomes the model's primary location.
      locationModel.setPrimary((UiLocation) getListView().getItemAtPosition(position));
   }

   /**
    * Performs tasks that must be executed once the Activity is created, such as getting the current
    * data from the Activity.
    */
   @Override
   public void onActivityCreated(final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The hosting object must implement StateHolder. Otherwise this cast throws
      // ClassCastException.
      locationModel = ((StateHolder) getActivity()).getState();
      setListAdapter(adapter);
   }

   /**
    * Resumes this Fragment.
    * <ul>
    * <li> Registers as an Observer on the location model
    * <li> Fills the adapter from the location model
    * <li> Hides the list if no locations are available
    * </ul>
    */
   @Override
   public void onResume() {
      super.onResume();
      // The observer is added here and removed in t(). Updates are received only between the two
      // calls.
      locationModel.addObserver(this);

      // Refilled on every resume, because model changes made while not observing never reached
      // update.
      adapter.setData(locationModel);

      /*
       * If there are no locations in the list, then hide the list.
       */
      if (0 == adapter.getCount()) {
         // The list is hidden only here. It is shown again here or in update once it has entries.
         super.setListShown(false);
      } else {
         super.setListShown(true);
      }

      selectCurrentItem();
   }

   /**
    * Removes this object as an Observer on the location model.
    */
   @Override
   public void onPause() {
      super.onPause();
      locationModel.deleteObserver(this);
   }

   @Override
   public void update(final Observable observable, final Object data) {
      // Every update rebuilds the whole adapter from the model.
      adapter.setData(locationModel);

      /*
       * If there are locations in the list, then show the list.
       */
      if (0 != adapter.getCount()) {
         super.setListShown(true);
         selectCurrentItem();
      }

      if (null != locationModel.getDetails()) {
         // The attributions fragment is added the first time and replaced afterwards, always under
         // the same tag so this lookup finds it next time. A new fragment is built on every update
         // that has details.
         final Fragment attributionFragment = getFragmentManager().findFragmentByTag(LocationListAttributionsFragment.class.getName());

         /* Retrieve new attributions */
         final String[] attributions = new String[locationModel.getDetails().getAttributions().size()];
         locationModel.getDetails().getAttributions().toArray(attributions);

         if (null == attributionFragment) {
            final Fragment fragment = LocationListAttributionsFragment.newInstance(attributions);
            getFragmentManager().beginTransaction().add(R.id.attribution_frame_list, fragment, LocationListAttributionsFragment.class.getName()).commitAllowingStateLoss();
         } else {
            final Fragment fragment = LocationListAttributionsFragment.newInstance(attributions);
            getFragmentManager().beginTransaction()
                  /* Replace the existing attributions */
                  .replace(R.id.attribution_frame_list, fragment, LocationListAttributionsFragment.class.getName()).commitAllowingStateLoss();
         }
      }
   }

   /**
    * Checks the first row equal to the primary location. If no row matches, the existing check
    * state is left unchanged.
    */
   private void selectCurrentItem() {
      if(null != locationModel.getPrimary()) {

         final Object[] args = {locationModel.getPrimary()};
         for(int i = 0; i < adapter.getCount(); i++) {
            if(((UiLocation) adapter.getItem(i)).equals(locationModel.getPrimary())) {
               getListView().setItemChecked(i, true);
               return;
            }
         }
      }
   }
}
