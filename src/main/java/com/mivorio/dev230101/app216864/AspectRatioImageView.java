/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads which side
 * to derive (the adjust bits), an optional ancestor id, and width and height ratios. onMeasure
 * first narrows the offered content space to a fraction of that ancestor's size. Depending on the
 * flags, it then derives the height from the width, derives the width from the height, or scales
 * uniformly to fit both, and hands exact specs to ImageView.onMeasure. Without a drawable, a
 * usable intrinsic size or any flag, ImageView measures as usual.
 */
package com.mivorio.dev230101.app216864;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Id of an ancestor whose size, scaled by the ratios, caps the space offered to the image.
     * View.NO_ID turns the ancestor lookup off.
     */
    private final int parentId;
    /**
     * Set from bit value 1 of the adjust attribute. Alone, it keeps the width spec and derives the
     * height from the drawable's ratio. Together with adjustHeight, the image is scaled to fit
     * both limits instead.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit value 2. Alone, it keeps the height spec and derives the width from the
     * drawable's ratio.
     */
    private final boolean adjustHeight;
    /**
     * Fractions of the ancestor's width and height used as caps. Both default to 1.0, and when
     * both are exactly 1.0 the ancestor lookup is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The array must be recycled once all values are read, which the constructor does after
        // the last read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // Bit 1 and bit 2 of the adjustment flags
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // Example: adjust = 3 sets both flags, and adjust = 2 sets only adjustHeight. A value
        // without either bit leaves plain ImageView measuring.
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        double newWidth;
        double newHeight;

        // Padding is removed from the offered size here and added back to each exact spec below,
        // so the ratio math works on content size only.
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Get the size the width and height will be allowed to grow
        newWidth = widthSize - paddingWidth;
        newHeight = heightSize - paddingHeight;

        // The walk climbs getParent until it finds the ancestor with the configured id. Only that
        // nearest match is used.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Get parent view
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    // Get the LayoutParams of the parent view
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double newParentWidth;
                        double newParentHeight;

                        // A positive layout size is a fixed dimension and is preferred.
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so for them the
                        // ancestor's last measured size is used, which can still be zero before
                        // its first measure.
                        if (lp.width > 0) {
                            newParentWidth = lp.width;
                        } else {
                            newParentWidth = parent.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 480. If the spec offered 700, the content width
                        // becomes 480.
                        newParentWidth = (newParentWidth * widthRatio) - paddingWidth;

                        if (lp.height > 0) {
                            newParentHeight = lp.height;
                        } else {
                            newParentHeight = parent.getMeasuredHeight();
                        }
                        newParentHeight = (newParentHeight * heightRatio) - paddingHeight;

                        // Zero means it is unbounded size
                        if (newParentWidth > 0 && newWidth > newParentWidth) {
                            // We overwrite the new width from the parent
                            newWidth = newParentWidth;
                        }

                        // Zero means it is unbounded size
                        if (newParentHeight > 0 && newHeight > newParentHeight) {
                            // We overwrite the new height from the parent
                            newHeight = newParentHeight;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        // Without a drawable there is no ratio to keep, so ImageView measures normally and the
        // ancestor cap computed above goes unused.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustWidth && adjustHeight) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            // Drawables such as colors report -1 for their intrinsic size, so they fall back to
            // the incoming specs.
            if (width > 0 && height > 0) {
                double wr = width;
                double hr = height;

                // An unspecified side, as in a scroll container, sets no limit.
                double ratioW = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(newWidth / wr);
                double ratioH = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(newHeight / hr);

                // The smaller scale makes the image fit both limits. Example: drawable 200x100
                // with 300x300 available gives scales 1.5 and 3, so 1.5 and a 300x150 content
                // size. With neither side limited, the image keeps its intrinsic size.
                double finalRatio = Math.min(ratioW, ratioH);
                if (Double.isInfinite(finalRatio))
                    finalRatio = 1;

                wr *= finalRatio;
                hr *= finalRatio;

                // Adding 0.5 before the int cast rounds to the nearest pixel. Both specs are
                // EXACTLY, so ImageView keeps this size.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (wr + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (hr + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustWidth) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            if (width > 0) {
                // We only care about the width, not the real measured width
                double hr = height;
                // Example: a 200x100 drawable with 300 px of available width gives a height of
                // 150, plus vertical padding, as an exact spec. The width spec passes through
                // unchanged.
                hr = newWidth * hr / width;

                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (hr + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustHeight) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            if (height > 0) {
                // We only care about the height, not the real measured height
                double wr = width;
                // This mirrors the width case: width = available height × intrinsic width /
                // intrinsic height. For example, 100 px of height with a 200x100 drawable gives
                // 200, plus horizontal padding.
                wr = newHeight * wr / height;

                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (wr + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
