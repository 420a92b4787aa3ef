package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view of a 2:1 drawable that may take half the width of its ratio parent. */
    private static AspectRatioImageView halfWidthView(Activity activity, String ratioParent) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.ratioParent, ratioParent)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1.0")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void fitsTheDrawableRatioWithinItsRatioParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        AspectRatioImageView view = halfWidthView(activity, "@android:id/content");
        parent.addView(view, new FrameLayout.LayoutParams(1000, 800));
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));

        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

        // Half of the parent's 1000 wide caps the width; the 2:1 drawable gives the height.
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }

    @Test
    public void measuresWhenNoAncestorHasTheRatioParentId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = halfWidthView(activity, "@android:id/button1");
        // Attached to the activity's window: the walk up its ancestors ends at the window's root.
        activity.setContentView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

        // No ancestor caps the space: the 2:1 drawable fills the 1000 wide spec.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }
}
