/*
 * Describes the 2x1 widget: the layout is chosen by showLabel, the status line is filled from a
 * string resource or a connected-state argument, and the variant comes from the style number.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_2x1 extends WifiWidgetProvider {
	
	/*
	 * Configuration class for the 2x1 widget
	 */
	static public class WidgetPrefs2x1 extends WifiWidgetBase {
		
		@Override
		public int getWidthUnits() {
			return 2;
		}

		@Override
		public int getLayoutId() {
			return showLabel ? R.layout.appwidget_2x1 : R.layout.appwidget_nolabel_2x1;
		}
		
		@Override
		public String getName() {
			return "org.belbevio.WifiManager.ON_OFF_ACTION_2x1";
		}
		
		@Override
		public void updateWidget(
				Context context,
				RemoteViews views,
				int stringId,
				int templateId,
				String templateArg) {

			// A stringId of -1 means there is no status, and the text is set to empty.
			if (stringId != -1) {
				// While connected, the template argument replaces the connected string.
				// templateId is not used here.
				if (stringId == R.string.widget_connected && templateArg != null) {
					views.setTextViewText(R.id.wifi_status, templateArg);
				}
				else {
					views.setTextViewText(R.id.wifi_status, context.getString(stringId));
				}
			} else {
				views.setTextViewText(R.id.wifi_status, "");
			}
		}
		
		@Override
		public WidgetConfig.WidgetVariant getWidgetInfo() {
			// Styles 1, 2, 4 and 5 map to 2x1 variants; any other style, including 0 and 3, gives
			// null.
			switch (style) {
				case 2:
					return WidgetConfig.WidgetVariant.Holo_Light_2x1;
				case 1:
					return WidgetConfig.WidgetVariant.Holo_Dark_2x1;
				case 5:
					return WidgetConfig.WidgetVariant.Material_Light_2x1;
				case 4:
					return WidgetConfig.WidgetVariant.Material_Dark_2x1;
				default:
					return null;
			}
		}
	}

	@Override
	public WifiWidgetBase getWidgetSpec() {
		return new WidgetPrefs2x1();
	}
}
