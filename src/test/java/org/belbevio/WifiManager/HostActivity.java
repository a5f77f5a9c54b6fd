package org.belbevio.WifiManager;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow, made to run managed dialogs as a device does (registered in
 * robolectric.properties): showDialog(id, args) reaches onCreateDialog(id, args) with its Bundle,
 * where Robolectric's own calls onCreateDialog(id) and drops the Bundle.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Real.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Real.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
