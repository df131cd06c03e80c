package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The colour picker as a layout sets it up: a minimum picker height from the layout leaves the
 * width that the picker asks for under wrap-content to its brightness bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {

    @Test
    public void aMinimumHeightDoesNotWidenThePicker() {
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pickerViewMinimumHeight, "2000px").build();
        ColorPickerView picker = new ColorPickerView(activity, attrs);

        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        picker.measure(unspecified, unspecified);

        assertEquals(picker.getChildAt(0).getMeasuredWidth(), picker.getMeasuredWidth());
    }
}
