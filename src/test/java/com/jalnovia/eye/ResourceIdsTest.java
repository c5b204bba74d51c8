/*
 * Checks that every int constant in R's nested classes, styleable aside, resolves through the
 * app's Resources to an entry whose type and name, with dots read as underscores, equal the class
 * and field names. Ids that Resources does not know are skipped.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each R constant that res/ defines resolves, at R.java's own id, to its own name and type. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyDefinedResourceKeepsItsId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// styleable's int fields are indices into attribute arrays, not resource ids.
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			for (Field f : type.getFields()) {
				if (f.getType() != int.class) {
					continue;
				}
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_');
				} catch (Resources.NotFoundException notInRes) {
					continue;
				}
				defined++;
				assertEquals(type.getSimpleName() + "/" + f.getName(), name);
			}
		}
		// Fails if every lookup was skipped and the loop proved nothing.
		assertTrue(defined > 0);
		assertEquals("app_name", res.getResourceEntryName(R.string.app_name));
	}
}
