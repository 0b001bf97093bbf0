package com.soldevo.locale;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class ResourceIdsTest {

	/**
	 * Each number in ResourceIds must name the string of the same name in the resource table the app runs with.
	 */
	@Test
	public void resourceIdsMatchTheResourceTable() throws Exception {
		final Resources resources = RuntimeEnvironment.getApplication().getResources();
		for (final Field field : ResourceIds.class.getFields()) {
			final int id = field.getInt(null);
			assertEquals(field.getName(), R.string.class.getField(field.getName()).getInt(null), id);
			assertEquals(field.getName(), resources.getResourceEntryName(id));
		}
		assertEquals("Locale", resources.getString(ResourceIds.app_name));
	}
}
