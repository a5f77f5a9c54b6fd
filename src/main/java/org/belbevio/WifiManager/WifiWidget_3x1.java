/*
 * Describes the 3x1 widget: the layout is chosen by showLabel, and the status text comes from a
 * format resource filled with an argument or from a plain string. The variant comes from the style
 * number, and on state changes a speed text is added only when a boolean resource allows it.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_3x1 extends WifiWidgetProvider {

	/*
	 * Configuration class for the 3x1 widget
	 */
	static public class WidgetPrefs3x1 extends WifiWidgetBase {

		@Override
		public int getWidthUnits() {
			return 3;
		}

		@Override
		public int getLayoutId() {
			return showLabel ? R.layout.appwidget_3x1 : R.layout.appwidget_nolabel_3x1;
		}

		@Override
		public String getName() {
			return "org.belbevio.WifiManager.ON_OFF_ACTION_3x1";
		}

		@Override
		public void updateWidget(
				Context context,
				RemoteViews views,
				int stringId,
				int templateId,
				String templateArg) {

			// Template text wins over plain status when both a format and a value are present.
			// The value is passed through the templateId format.
			if (templateId != -1 && templateArg != null) {
				// The format resource receives templateArg as its single argument.
				views.setTextViewText(R.id.wifi_status, context.getString(templateId, templateArg));
			}
			else if (stringId != -1) {
				// Without both a format and an argument, a plain string is used, and -1 clears the
				// text.
				views.setTextViewText(R.id.wifi_status, context.getString(stringId));
			} else {
				views.setTextViewText(R.id.wifi_status, "");
			}
		}

		@Override
		public WidgetConfig.WidgetVariant getWidgetInfo() {
			// Styles 1, 2, 4 and 5 map to 3x1 variants; any other style gives null.
			switch (style) {
				case 2:
					return WidgetConfig.WidgetVariant.Holo_Light_3x1;
				case 1:
					return WidgetConfig.WidgetVariant.Holo_Dark_3x1;
				case 5:
					return WidgetConfig.WidgetVariant.Material_Light_3x1;
				case 4:
					return WidgetConfig.WidgetVariant.Material_Dark_3x1;
				default:
					return null;
			}
		}

		@Override
		public void onStateChanged(Context context, RemoteViews views, APState state) {
			// Speed text is shown only when the widget_3x1_speed resource is true, so it can vary
			// by resource configuration.
			if (context.getResources().getBoolean(R.bool.widget_3x1_speed)) {
				setSpeedText(context, views, state);
			}
		}
	}

	@Override
	public WifiWidgetBase getWidgetSpec() {
		return new WidgetPrefs3x1();
	}
}
