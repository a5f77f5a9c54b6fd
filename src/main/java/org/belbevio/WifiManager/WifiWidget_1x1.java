/*
 * Describes the 1x1 widget for the provider, which gets a fresh WidgetPrefs1x1 from getWidgetSpec.
 * Its layout and variant depend on the twoInOne and showLabel flags and on the style number, and
 * it has no status text.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_1x1 extends WifiWidgetProvider {

	/*
	 * Configuration class for the 1x1 widget
	 */
	static public class WidgetPrefs1x1 extends WifiWidgetBase {

		@Override
		public boolean isConfigurable() {
			// Reports that this size is not configurable, unlike the other sizes, which keep the
			// base behaviour.
			return false;
		}

		@Override
		public String getName() {
			return "org.belbevio.WifiManager.ON_OFF_ACTION_1x1";
		}

		@Override
		public int getWidthUnits() {
			return 1;
		}

		@Override
		public int getLayoutId() {
			// Picks one of four layouts from twoInOne and showLabel; for example, twoInOne with no
			// label gives appwidget_nolabel_1x1_2in1.
			if (twoInOne) {
				return showLabel ? R.layout.appwidget_1x1_2in1 : R.layout.appwidget_nolabel_1x1_2in1;
			} else {
				return showLabel ? R.layout.appwidget_1x1 : R.layout.appwidget_nolabel_1x1;
			}
		}

		/**
		 * All status arguments are ignored, so this size never sets any status text.
		 */
		@Override
		public void updateWidget(
				Context context,
				RemoteViews views,
				int stringId,
				int templateId,
				String templateArg) {
			// Do nothing
		}
		
		@Override
		public WidgetConfig.WidgetVariant getWidgetInfo() {
			// Styles 1, 2, 4 and 5 each map to a light or dark variant, split further by twoInOne;
			// any other style, including 0 and 3, returns null.
			switch (style) {
				case 2:
					return twoInOne ? WidgetConfig.WidgetVariant.Holo_Light_1x1_2in1 : WidgetConfig.WidgetVariant.Holo_Light_1x1;
				case 1:
					return twoInOne ? WidgetConfig.WidgetVariant.Holo_Dark_1x1_2in1 : WidgetConfig.WidgetVariant.Holo_Dark_1x1;
				case 5:
					return twoInOne ? WidgetConfig.WidgetVariant.Material_Light_1x1_2in1 : WidgetConfig.WidgetVariant.Material_Light_1x1;
				case 4:
					return twoInOne ? WidgetConfig.WidgetVariant.Material_Dark_1x1_2in1 : WidgetConfig.WidgetVariant.Material_Dark_1x1;
				default:
					return null;
			}
		}

		@Override
		public void updateViews(Context context, RemoteViews views) {
			// Style 3 uses the blue icon
			if (style == 3) {
				views.setImageViewResource(R.id.wifi_icon, R.drawable.blue_wifi_icon_selector);
			}
		}
	}

	@Override
	public WifiWidgetBase getWidgetSpec() {
		return new WidgetPrefs1x1();
	}
}
