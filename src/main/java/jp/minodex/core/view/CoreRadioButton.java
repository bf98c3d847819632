/*
 * A RadioButton that only forwards the three standard view constructors, so it can be created in
 * code or inflated from layout XML.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CoreRadioButton extends RadioButton {

    public CoreRadioButton(Context context) {
        super(context);
    }

    public CoreRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoreRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
