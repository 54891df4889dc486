/*
 * Stand-in for org.mapsforge.android.maps.MapScaleBar of the mapsforge 0.3 Android library, which is
 * no longer served: keeps the scale bar's texts and visibility.
 */
package org.mapsforge.android.maps;

import java.util.EnumMap;

public class MapScaleBar {
	public enum TextField {
		KILOMETER, METER
	}

	private final EnumMap<TextField, String> texts = new EnumMap<TextField, String>(TextField.class);
	private boolean showMapScaleBar;

	public void setText(TextField textField, String value) {
		texts.put(textField, value);
	}

	public void setShowMapScaleBar(boolean showMapScaleBar) {
		this.showMapScaleBar = showMapScaleBar;
	}
}
