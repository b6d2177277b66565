package com.renvafen.fodiye;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio, optionally capped by a scaled size
 * of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		//
		// Dimensions to adjust: 1 = width, 2 = height
		//
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// The adjust value is a bit set, so 3 turns on both adjustWidth and adjustHeight.
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ratio target and skips the ancestor lookup in onMeasure.
		this.ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// The typed array must be recycled once read, so every attribute is copied into a field
		// first.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		
		final int hpadding = getPaddingLeft() + getPaddingRight();
		final int vpadding = getPaddingTop() + getPaddingBottom();
		
		// These limits are content sizes without padding; padding is added back when the exact
		// specs are built.
		double maxWidth = widthSize - hpadding;
		double maxHeight = heightSize - vpadding;
		
		//
		// If an ID of a view in the view hierarchy that should be used as the size ratio is specified, try to find it
		//
		if ((ratioTargetId != -1) && ((widthRatio != 1f) || (heightRatio != 1f)))
		{
			// The lookup runs only when a ratio differs from 1, so a target paired with ratios of
			// 1 is ignored.
			View ratioTarget = null;
			ViewParent parent = getParent();
			// Only ancestors are searched; a sibling or child with that id is never found. The walk
			// ends at the window's root, which is no view.
			while (parent instanceof View)
			{
				View parentView = (View) parent;
				if (parentView.getId() == ratioTargetId)
				{
					ratioTarget = parentView;
					break;
				}
				parent = parentView.getParent();
			}
			//
			// If we found the specified target view, limit the available size to its scaled size
			//
			if (ratioTarget != null)
			{
				ViewGroup.LayoutParams layoutParams = ratioTarget.getLayoutParams();
				if (layoutParams != null)
				{
					// A fixed layout size wins over the measured size. Example: width 400,
					// widthRatio 0.5, hpadding 20 gives a cap of 180.
					final double parentWidth = ((layoutParams.width > 0) ? layoutParams.width : ratioTarget.getMeasuredWidth()) * widthRatio - hpadding;
					final double parentHeight = ((layoutParams.height > 0) ? layoutParams.height : ratioTarget.getMeasuredHeight()) * heightRatio - vpadding;
					// A cap of zero or less is ignored and the spec's size stays the limit.
					if ((parentWidth > 0) && (maxWidth > parentWidth))
					{
						maxWidth = parentWidth;
					}
					if ((parentHeight > 0) && (maxHeight > parentHeight))
					{
						maxHeight = parentHeight;
					}
				}
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null)
		{
			//
			// If we are allowed to adjust both width and height
			//
			if (adjustWidth && adjustHeight)
			{
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall back to default
				// measuring.
				if ((w > 0) && (h > 0))
				{
					//
					// Determine the scales that fit the drawable into the available width and height
					//
					final double ws = Math.abs(maxWidth / w);
					// Example: drawable 200x100 with limits 300x300 gives ws 1.5 and hs 3, so s is
					// 1.5 and the content is 300x150. Small images are scaled up too.
					final double hs = Math.abs(maxHeight / h);
					//
					// The smaller scale is the one that should be used, since the original image must fit into both bounds
					//
					final double s = Math.min(ws, hs);
					//
					// Set the new dimensions as the measured dimensions, taking the padding into account. Also add 0.5 to round to the nearest integer
					//
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (w * s + 0.5f) + hpadding, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec((int) (h * s + 0.5f) + vpadding, View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			//
			// If we are allowed to adjust width ONLY
			//
			else if (adjustWidth)
			{
				//
				// Get the intrinsic width of the drawable
				//
				final double w = d.getIntrinsicWidth();
				if (w > 0)
				{
					// The width is the available width and the height is derived from it.
					// Example: maxWidth 300 with a 200x100 drawable gives height 150 plus
					// vpadding.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) maxWidth + hpadding, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec((int) (maxWidth * d.getIntrinsicHeight() / w + 0.5f) + vpadding,
									View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			//
			// If we are allowed to adjust height ONLY
			//
			else if (adjustHeight)
			{
				//
				// Get the intrinsic height of the drawable
				//
				final double h = d.getIntrinsicHeight();
				if (h > 0)
				{
					// Mirror of the width case: the height is the available height and the width
					// comes from maxHeight times the drawable's width-to-height ratio.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (maxHeight * d.getIntrinsicWidth() / h + 0.5f) + hpadding,
									View.MeasureSpec.EXACTLY), 
									View.MeasureSpec.makeMeasureSpec((int) maxHeight + vpadding, View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			//
			// If we are allowed to adjust neither width nor height
			//
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
