/*
 * Keeps both list views' preferred height equal to the scene height minus the first list's
 * vertical offset in the scene and 5 more, never below zero.
 */
package com.galvadex.motionphotoutil;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class HeightListener implements ChangeListener{
	private MotionPhotoUtil util;

	HeightListener(MotionPhotoUtil util) {
		this.util = util;
	}

	@Override
	public final void changed(ObservableValue observable, Object oldValue, Object newValue) {
		Number sceneHeight = (Number)newValue;
		double height;
		double margin = 5 + Controls.sourceList.getLocalToSceneTransform().getTy(); 
		// Example: a scene height of 600 with the list at y 45 gives a margin of 50 and a height
		// of 550; a result below zero becomes 0.
		double target = (height = sceneHeight.doubleValue() - margin)<0?0:height;
		
		Controls.sourceList.setPrefHeight(target);
		Controls.outputList.setPrefHeight(target);
	}

}
