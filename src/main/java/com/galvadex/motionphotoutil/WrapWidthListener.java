/*
 * Keeps six Text nodes wrapped to the width reported by the observed property, minus a fixed
 * margin, so they reflow when that width changes.
 */
package com.galvadex.motionphotoutil;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.text.Text;

final class WrapWidthListener implements ChangeListener {

    private Text firstText;
    private Text secondText;
    private Text thirdText;
    private Text fourthText;
    private Text fifthText;
    private Text sixthText;
    private MotionPhotoUtil util;

    WrapWidthListener(MotionPhotoUtil util, Text firstText, Text secondText,
        Text thirdText, Text fourthText, Text fifthText, Text sixthText) {
        this.util = util;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
        this.sixthText = sixthText;
    }

    @Override
    public final void changed(ObservableValue value, Object oldValue, Object newValue) {
        // newValue must be a Double, or the cast fails. A 100 px margin is subtracted, so a width
        // of 450 gives a wrap width of 350.
        double width = ((Double) newValue).doubleValue() - 100;
        // A width under 100 is clamped to 0 so the wrap width never goes negative; for example, 80
        // gives 0.
        if (width < 0) {
            width = 0;
        }
        // All six labels get the same width.
        this.firstText.setWrappingWidth(width);
        this.secondText.setWrappingWidth(width);
        this.thirdText.setWrappingWidth(width);
        this.fourthText.setWrappingWidth(width);
        this.fifthText.setWrappingWidth(width);
        this.sixthText.setWrappingWidth(width);
    }
}
