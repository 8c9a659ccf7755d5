/*
 * Draws a horizontally scrollable row of numbers and turns touch input into scrolling and listener
 * callbacks. Values added through addValue are drawn by onDraw a third of the view width apart,
 * starting at the right edge and shifted left by currentLeftPosition. onTouchEvent adds horizontal
 * drags to that offset, redraws, and reports the slide direction and short taps to an optional
 * SliderListener. onInit reads fonts, colours and text size from layout attributes.
 */
package com.lanbetra.synerise.widgets.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanbetra.synerise.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class Number extends View {

    /**
     * Direction codes passed to onSlide; a finger moving right reports RIGHT_DIRECTION.
     */
    public static int LEFT_DIRECTION = 0, RIGHT_DIRECTION = 1;
    private int currentIndex = -1;
    private Typeface activeTypeface, nonActiveTypeface;
    private int colorActiveElement;
    private int colorNonActiveElement;
    private float fontSize;
    /**
     * Total drag in pixels, growing when the finger moves left; onDraw shifts every value left by
     * this amount.
     */
    private float currentLeftPosition = 0;
    /**
     * X of the last touch that produced a slide, so each move measures only the distance since
     * then.
     */
    private float onTouchLastX;
    private ArrayList<Double> values;
    private SliderListener sliderListener;
    /**
     * Longest down-to-up time in milliseconds that still counts as a tap.
     */
    private long tapTime = 500;
    private long onDownTime = 0;

    public Number(Context context) {
        super(context);
        onInit(context, null);
    }

    public Number(Context context, AttributeSet attributes) {
        super(context, attributes);
        onInit(context, attributes);
    }

    public Number(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        onInit(context, attributes);
    }

    /**
     * Every constructor calls this, so the value list exists even without attributes; font and
     * colour fields keep null or zero when their attribute is missing or empty.
     */
    protected void onInit(Context context, AttributeSet attrs) {
        values = new ArrayList<Double>();
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.TextView,
                    0, 0);

            try {
                // attribute indices: 0 active font, 1 non-active font, 2 active color, 3 non-active color, 4 font size
                String activeFont = a.getString(0);
                if (activeFont != null && !activeFont.equals("")) {
                    activeTypeface = Typeface.createFromAsset(context.getAssets(), activeFont);
                }

                String nonActiveFont = a.getString(1);
                if (nonActiveFont != null && !nonActiveFont.equals("")) {
                    nonActiveTypeface = Typeface.createFromAsset(context.getAssets(), nonActiveFont);
                }

                String activeColor = a.getString(2);
                if (activeColor != null && !activeColor.equals("")) {
                    colorActiveElement = Color.parseColor(activeColor);
                }

                String nonActiveColor = a.getString(3);
                if (nonActiveColor != null && !nonActiveColor.equals("")) {
                    colorNonActiveElement = Color.parseColor(nonActiveColor);
                }

                // Text size falls back to 20 when the attribute is absent.
                fontSize = a.getInt(4, 20);
            } finally {
                // Recycling in finally returns the TypedArray even if createFromAsset or
                // parseColor throws.
                a.recycle();
            }

        }
    }

    /**
     * Values are drawn in insertion order from left to right, and duplicates are kept.
     */
    public void addValue(Double val) {
        values.add(val);
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for an index outside the added values.
     */
    public Double getValue(int index) {
        return values.get(index);
    }

    @Override
    public void onDraw(Canvas c) {
        Paint activePaint = new Paint(), nonActivePaint = new Paint();
        activePaint.setColor(colorActiveElement);
        // Black when the layout sets no non-active color.
        if (colorNonActiveElement == 0) {
            colorNonActiveElement = Color.BLACK;
        }
        nonActivePaint.setColor(colorNonActiveElement);
        activePaint.setTypeface(activeTypeface);
        nonActivePaint.setTypeface(nonActiveTypeface);
        Log.d("kolor", String.valueOf(colorNonActiveElement));
        activePaint.setStyle(Paint.Style.FILL);
        nonActivePaint.setStyle(Paint.Style.FILL);
        activePaint.setTextSize(fontSize);
        nonActivePaint.setTextSize(fontSize);

        // The slot spacing of a third of the width fits about three values across; y is the
        // vertical middle.
        int x = c.getWidth() / 3, y = c.getHeight() / 2;
        Iterator<Double> iterator = values.iterator();
        int i = 0;
        int moveElement = (int)currentLeftPosition;
        // With width 900 and drag 450, xStart is 450 and values land at 450, 750 and 1050, the
        // last one off-screen.
        int xStart = c.getWidth() - moveElement;
        while (iterator.hasNext()) {
            Double value = iterator.next();
            Point valuePoint = new Point();
            valuePoint.y = y;
            valuePoint.x = x * i + xStart;
            Point textPoint = getTextCenterToDraw(value.toString(), valuePoint, nonActivePaint);
            c.drawText(value.toString(), textPoint.x, textPoint.y, nonActivePaint);
            i++;
        }
    }


    /**
     * Moves the anchor left by 40% of the text width and down by 40% of its height, so bounds of
     * 50×20 at (450,540) give (430,548).
     */
    private Point getTextCenterToDraw(String text, Point point, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float x = point.x - (rect.width() * 0.4f);
        float y = point.y + (rect.height() * 0.4f);
        return new Point((int)x, (int)y);
    }

    public SliderListener getSliderListener() {
        return sliderListener;
    }

    public void setSliderListener(SliderListener listener) {
        this.sliderListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A down records the start position and time that slide and tap detection measure from.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            onTouchLastX = motionEvent.getX();
            Calendar cal = GregorianCalendar.getInstance();
            onDownTime = cal.getTimeInMillis();
        }
        // Moves of 10 pixels or less are ignored, and onTouchLastX stays put until the threshold
        // is passed, so a slow drag still builds up enough distance to scroll.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && Math.abs(onTouchLastX - motionEvent.getX()) > 10) {
            currentLeftPosition += (onTouchLastX - motionEvent.getX());
            invalidate();
            int direction;
            // Moving right makes the difference negative, which lowers currentLeftPosition and
            // carries the numbers right.
            if (onTouchLastX - motionEvent.getX() < 0) {
                direction = RIGHT_DIRECTION;
            } else {
                direction = LEFT_DIRECTION;
            }
            if (sliderListener != null) {
                sliderListener.onSlide(this, direction);
            }
            onTouchLastX = motionEvent.getX();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Calendar cal = GregorianCalendar.getInstance();
            // A press counts as a tap when under tapTime (500 ms) passes from down to up, however
            // far it moved.
            long timeToTap = (cal.getTimeInMillis() - onDownTime);
            if (timeToTap < tapTime) {
                if (sliderListener != null) {
                    sliderListener.onOneTap(this);
                }
            }
        }
        // Consuming every event keeps the move and up events arriving after a down.
        return true;
    }
}
