/*
 * Gives each list view half of the scene width that is left after subtracting the first list's
 * horizontal scene offset and 5 more, never below zero.
 */
package com.galvadex.motionphotoutil;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class WidthListener implements ChangeListener{
	private MotionPhotoUtil util;

	WidthListener(MotionPhotoUtil util) {
		this.util = util;
	}

	@Override
	public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
		Number sceneWidth = (Number)newValue;
		double width;
		double margin = 5 + Controls.sourceList.getLocalToSceneTransform().getTx(); 
		double target = (width = sceneWidth.doubleValue() - margin)<0?0:width;

		// Example: a width of 800 with the list at x 0 leaves 795, which halves to 397.5 and
		// floors to 397 for each list.
		target = Math.floor(target/2);// widths are doubles internally, therefore these really should whole numbers
		Controls.sourceList.setPrefWidth(target);
		Controls.outputList.setPrefWidth(target);
	}

}
