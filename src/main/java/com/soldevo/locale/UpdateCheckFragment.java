package com.soldevo.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import com.soldevo.locale.ui.activities.DialogActivity;

/**
 * Compares the installed version code with two cached configuration values. Below the required
 * value, the app shows the expired dialog and finishes. Below the update value, it shows the
 * update dialog once.
 */
public final class UpdateCheckFragment extends Fragment implements ResultCallback {

	/**
	 * The app is expired if the version code is below the required value
	 */
	private static final String KEY_REQUIRED_VERSION = "tR2eBmY8J3NEFdc7CXGCHdolk"; //$NON-NLS-1$

	/**
	 * The app needs to prompt for an updated if the version code is below the update
	 * version.
	 */
	private static final String KEY_UPDATE_VERSION = "SBQdr42wnzzdSKzwt3oqmd6Lg"; //$NON-NLS-1$

	/**
	 * ID for a saved instance state extra to indicate that the update dialog has been shown.
	 */
	private static final String EXTRA_UPDATE_DIALOG_SHOWN = UpdateCheckFragment.class.getName() + ".extra.yGcea7edGJYBV58lrs06Z97dNS99Hh"; //$NON-NLS-1$
	
	/*
	 * Restores the saved state and starts both version loaders.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(null != savedInstanceState) {
			// Restoring the flag keeps the update dialog from coming back after the fragment is
			// recreated.
			updateDialogShown = savedInstanceState.getBoolean(EXTRA_UPDATE_DIALOG_SHOWN);
		}
			
		// Both flags are cleared before loading so the version check waits for fresh results from
		// both loaders.
		updateLoaded = false;
		getLoaderManager().initLoader(LOADER_UPDATE, null, this);
		requiredLoaded = false;
		getLoaderManager().initLoader(LOADER_REQUIRED, null, this);
	
	}//end d()

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_UPDATE_DIALOG_SHOWN, updateDialogShown);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		getLoaderManager().destroyLoader(LOADER_REQUIRED);
		getLoaderManager().destroyLoader(LOADER_UPDATE);
	}//end u()
	
	@Override
	public Loader createResult(int id, Bundle args) {
		switch(id) {
		case LOADER_REQUIRED:
			// Each loader reads its key through the application context.
			return new CachedValueLoader(getActivity().getApplicationContext(), KEY_REQUIRED_VERSION);
		case LOADER_UPDATE:
			return new CachedValueLoader(getActivity().getApplicationContext(), KEY_UPDATE_VERSION);
		default:
			throw new IllegalArgumentException(String.format("unknown id %d", id)); //$NON-NLS-1$
		}
	
	}//end createResult()

	@Override
	public void reportResult(Loader loader) {
		//No Op
	}//end reportResult()

	@Override
	public void reportResultWithData(Loader loader, Object data) {
		
		// A null value means the configuration held no integer under the key; a null disables that
		// check.
		final Integer value = (Integer) data;
		switch(loader.getId()) {
		case LOADER_REQUIRED:
			requiredLoaded = true;
			requiredVersion = value;
			break;
		case LOADER_UPDATE:
			updateLoaded = true;
			updateVersion = value;
			break;
		default:
			throw new IllegalArgumentException(String.format("unknown id %d", loader.getId()));			 //$NON-NLS-1$
		}
	
		// Results can arrive in either order; the check runs only once both are in.
		if(updateLoaded&&requiredLoaded) {
			
			final int versionCode = PluginUtils.getVersionCode(getActivity().getApplicationContext());
			
			/*
			 * First check if the app is expired
			 */
			if(null != requiredVersion&&versionCode < requiredVersion) {
				startActivity(new Intent(getActivity().getApplicationContext(), DialogActivity.class)
					.putExtra(DialogActivity.classExtraKey, ExpiredDialogFragment.class.getName()));
				getActivity().finish();
			}
			//Else check if the user should update. We might get called multiple times
			//if the Activity is still on the stack.
			else if(null != updateVersion&&versionCode<updateVersion&&!updateDialogShown) {
				// Set before showing so later deliveries of the same results do not prompt again.
				updateDialogShown = true;
				
				//Only show the dialog if we don't already have one
				if(null == getFragmentManager().findFragmentByTag(UpdateDialogFragment.class.getName())) {
					getFragmentManager()
					.beginTransaction()
					.add(new UpdateDialogFragment(), UpdateDialogFragment.class.getName())
					.commitAllowingStateLoss();
				}// end if
			}// end else
			
		}//end if
	}//end reportResultWithData()

	/*
	 * Synchronization
	 */
	/**
	 * Used to track the async/latent result of the update Loader
	 */
	private boolean updateLoaded;
	
	/**
	 * Used to track the async/latent result of the required Loader
	 */
	private boolean requiredLoaded;
	
	/*
	 * Data
	 */
	/**
	 * The version code for the update
	 */
	private Integer updateVersion;
	
	/**
	 * The version code for the lowest allowed version to make the app available to the user.
	 */
	private Integer requiredVersion;
	
	/**
	 * Tracks whether the update dialog has been shown
	 */
	private boolean updateDialogShown = false;
	
	/*
	 * Loaders
	 */
	
	private static final int LOADER_UPDATE = 0;

	private static final int LOADER_REQUIRED = 1;

}// end class
