package com.soldevo.locale;

import android.os.Bundle;

/**
 * createResult builds the DataLoader that both report methods take.
 */
public interface ResultCallback {

	DataLoader createResult(int resultCode, Bundle data);

	void reportResult(DataLoader result);

	void reportResultWithData(DataLoader result, Object pluginData);
}
