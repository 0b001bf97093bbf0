package com.soldevo.locale;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * createResult builds the Loader that both report methods take. The support library's
 * LoaderManager calls these through the LoaderCallbacks methods below.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public interface ResultCallback extends LoaderManager.LoaderCallbacks<Object> {

	Loader createResult(int resultCode, Bundle data);

	void reportResult(Loader result);

	void reportResultWithData(Loader result, Object pluginData);

	@Override
	default Loader<Object> onCreateLoader(final int id, final Bundle args) {
		return createResult(id, args);
	}

	@Override
	default void onLoadFinished(final Loader<Object> loader, final Object data) {
		reportResultWithData(loader, data);
	}

	@Override
	default void onLoaderReset(final Loader<Object> loader) {
		reportResult(loader);
	}
}
