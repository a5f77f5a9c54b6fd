/*
 * Describes the 4x1 widget: the layout is chosen by showLabel, and the status text comes from a
 * format filled with an argument or from a plain string. The variant comes from the style number,
 * and speed text is set on every state change.
 */
package org.belbevio.WifiManager;

import android.content.Context;
import android.widget.RemoteViews;

public class WifiWidget_4x1 extends WifiWidgetProvider {

	/*
	 * Configuration class for the 4x1 widget
	 */
	static public class WidgetPrefs4x1 extends WifiWidgetBase {

		@Override
		public int getWidthUnits() {
			return 4;
		}

		@Override
		public int getLayoutId() {
			return showLabel ? R.layout.appwidget_4x1 : R.layout.appwidget_nolabel_4x1;
		}

		@Override
		public String getName() {
			return "org.belbevio.WifiManager.ON_OFF_ACTION_4x1";
		}

		@Override
		public void updateWidget(
				Context context,
				RemoteViews views,
				int stringId,
				int templateId,
				String templateArg) {

			// Template text wins over plain status when both a format and a value are present.
			if (templateId != -1 && templateArg != null) {
				views.setTextViewText(R.id.wifi_status, context.getString(templateId, templateArg));
			}
			else if (stringId != -1) {
				// Falls back to the plain string when no format or argument is given, and clears
				// the text when stringId is -1.
				views.setTextViewText(R.id.wifi_status, context.getString(stringId));
			} else {
				views.setTextViewText(R.id.wifi_status, "");
			}
		}

		@Override
		public WidgetConfig.WidgetVariant getWidgetInfo() {
			// Styles 1, 2, 4 and 5 map to 4x1 variants; any other style gives null.
			switch (style) {
				case 2:
					return WidgetConfig.WidgetVariant.Holo_Light_4x1;
				case 1:
					return WidgetConfig.WidgetVariant.Holo_Dark_4x1;
				case 5:
					return WidgetConfig.WidgetVariant.Material_Light_4x1;
				case 4:
					return WidgetConfig.WidgetVariant.Material_Dark_4x1;
				default:
					return null;
			}
		}

		@Override
		public void onStateChanged(Context context, RemoteViews views, APState state) {
			// Unlike 3x1, the speed text is set on every state change without a resource check.
			setSpeedText(context, views, state);
		}
	}

	@Override
	public WifiWidgetBase getWidgetSpec() {
		return new WidgetPrefs4x1();
	}
}
