/*
 * Paints a text label centred on top of the button's normal image drawing, and shrinks the text
 * when it would be too wide. The label is whatever contentDescription holds at draw time.
 */
package com.weltelix.myapplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * An ImageButton that writes its contentDescription over its image, so that each button says
 * what it does while its images are plain shapes.
 */
public class LabelImageButton extends AppCompatImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        // Without a contentDescription only the image is drawn.
        if (label == null) {
            return;
        }
        // The size is reset to 12sp on every draw because an earlier draw may have shrunk it.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        float width = paint.measureText(label, 0, label.length());
        if (width > getWidth() * 0.9f) {
            // Scales the size so the text spans 90% of the width; a 200px label on a 100px button
            // gets 90/200 of the size, about 90px wide.
            paint.setTextSize(paint.getTextSize() * getWidth() * 0.9f / width);
        }
        // Since ascent is negative, a baseline at (height - ascent - descent) / 2 puts the glyphs'
        // middle at the button's middle.
        canvas.drawText(label, 0, label.length(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
