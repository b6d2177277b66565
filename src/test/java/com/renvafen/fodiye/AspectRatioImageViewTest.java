package com.renvafen.fodiye;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /** A view capped by the recycler id at half its ancestor's width and an eighth of its height. */
    private AspectRatioImageView targeted(String adjust)
    {
        return view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.ratioTarget, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.125")
                .build());
    }

    private static void measure(View view, int width, int height)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    /** With width and height adjusted, the view takes the drawable's shape. */
    @Test
    public void sizesItselfToTheDrawable()
    {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /** An ancestor with the target id caps the size in each adjust mode; an id no ancestor has is ignored. */
    @Test
    public void ratioTargetAncestorCapsTheSize()
    {
        for (String adjust : new String[] { "width|height", "width", "height" })
        {
            FrameLayout target = new FrameLayout(activity);
            target.setId(R.id.recycler);
            target.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
            AspectRatioImageView view = targeted(adjust);
            target.addView(view);
            measure(view, 300, 300);
            assertEquals(adjust, 100, view.getMeasuredWidth());
            assertEquals(adjust, 50, view.getMeasuredHeight());
        }

        // Shown in a window where no ancestor has the id, the walk ends at the window's root
        AspectRatioImageView shown = targeted("width|height");
        activity.setContentView(shown);
        measure(shown, 300, 300);
        assertEquals(300, shown.getMeasuredWidth());
        assertEquals(150, shown.getMeasuredHeight());
    }
}
