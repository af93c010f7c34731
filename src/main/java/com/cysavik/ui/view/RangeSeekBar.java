/*
 * Draws a range selector over an image: two thumb bitmaps mark a selected span, the areas outside
 * it are darkened, and an optional slider bitmap marks one more position. Positions are kept as
 * fractions in [0, 1] and mapped to pixels by normalizedToPixel and pixelToNormalized, which both
 * depend on leftEdge; leftEdge is only computed in onDraw, so conversions before the first draw
 * use 0. onTouchEvent picks a thumb on ACTION_DOWN, and moveThumb feeds finger positions through
 * the normalized setters, which apply the optional limits and invalidate. Fractions convert back
 * to the Number type T through the absolute range and NumberType.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cysavik.cnsn.R;
import com.cysavik.enums.ThumbTypes;
import com.cysavik.util.AppUtils;

import java.math.BigDecimal;

public class RangeSeekBar<T extends Number> extends CustomImageView {
	/**
	 * Height in dp of the darkened band, converted through AppUtils.dpToPx in initAttributes.
	 */
	private final int defaultSize = 90;
	private static final int COLOR_SELECTED_BAR = Color.argb( 255, 51, 181, 229 );
	private static final int COLOR_BAR_BACKGROUND = Color.argb( 153, 0, 0, 0 );
	private static final int COLOR_THUMB_INACTIVE = Color.argb( 154, 154, 154, 229 );
	private static final int COLOR_WHITE = Color.argb( 255, 255, 255, 255 );

	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

    /**
     * Both bitmaps are decoded during field initialization, which runs after the superclass
     * constructor and before any constructor body, so the size fields below are ready when
     * initAttributes runs.
     */
    private final Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_video_trim_control_stick);
    private final Bitmap sliderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_video_trim_process_slider);

	private final float sliderWidth = sliderBitmap.getWidth();
	private final float halfSliderWidth = sliderWidth * 0.5f;
	private final float halfSliderHeight = sliderBitmap.getHeight() * 0.5f; 
	
	private final float thumbWidth = thumbBitmap.getWidth();
	private final float halfThumbWidth = thumbWidth * 0.5f;
	private final float halfThumbHeight = thumbBitmap.getHeight() * 0.5f;
	/**
	 * Selected span as fractions of the bar: 0 is the left end, 1 the right end. The setters keep
	 * 0 <= normalizedMin <= normalizedMax <= 1; direct writes to these public fields bypass that.
	 */
	public double normalizedMin = 0d;
    public double normalizedMax = 1d;
	/**
	 * Optional lower bound for normalizedMin and upper bound for normalizedMax; -1 disables each.
	 */
	private double minLimit = -1;
	private double maxLimit = -1;

	/**
	 * Largest allowed gap normalizedMax - normalizedMin; -1 disables it. A thumb set past this gap
	 * is pulled back toward the other thumb.
	 */
	public double rangeLimit = -1;

    private T absoluteMinValue, absoluteMaxValue;
    /**
     * Cached double copies of the absolute bounds; conversions read only these, so
     * updateRangeValues must run whenever the bounds change.
     */
    private double absoluteMinValueDouble, absoluteMaxValueDouble;
    /**
     * Chosen from the runtime class of absoluteMinValue alone; converts computed doubles back to
     * that class.
     */
    private NumberType numberType;
	private boolean isDragging;
	/**
	 * Thumb grabbed by the current gesture, or null; ACTION_UP clears it.
	 */
	private ThumbTypes pressedThumb = null;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	private boolean showSlider;
	private double sliderPosition;

	private float lastTouchX;
	/**
	 * Fractional distance between touch and thumb, kept when a thumb is grabbed from outside its
	 * hit area so it moves with the finger instead of jumping to it; reset to 0 on up and cancel.
	 */
	private double minDragOffset, maxDragOffset;
	private int touchSlop;
	private int activePointerId = 255;

	/**
	 * Vertical layout values in pixels, computed once in initAttributes.
	 */
	private int topOffset;
	private int textSize;
	private int padding;
	/**
	 * Inset at both ends of the bar: startInset plus half a thumb, so a thumb centered at 0 or 1
	 * stays inside the view. Set in onDraw.
	 */
	private float leftEdge;
    private float barHeight;
	private float startInset;
    private boolean hideMinThumb;
    /**
     * Reused rectangle for the darkened bands; its top and bottom are fixed in initAttributes and
     * only left and right change per draw.
     */
    private RectF bounds;

	public RangeSeekBar( Context context ) {
		super( context );
		initAttributes( context, null );
	}

	public RangeSeekBar( Context context, AttributeSet attrs ) {
		super( context, attrs, 0 );
		initAttributes( context, attrs );
	}

	public RangeSeekBar( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initAttributes( context, attrs );
	}

    /**
     * Reads a numeric attribute keeping its declared type: a float attribute yields a Float,
     * anything else an Integer through getInteger, and an absent attribute the Integer default.
     * The two separate return statements box to different classes, which later decides NumberType.
     */
    private static Number readNumberAttr(TypedArray typedArray, int attrId, int defaultNumber) {
        TypedValue tv = typedArray.peekValue(attrId);
        if (tv == null) {
            return defaultNumber;
        }

        boolean isFloatType = tv.type == TypedValue.TYPE_FLOAT;
        if (isFloatType) {
            return typedArray.getFloat(attrId, defaultNumber);
        } else {
            return typedArray.getInteger(attrId, defaultNumber);
        }
    }

    /**
     * With no attributes the range is 0..100 as Integers; otherwise styleable index 1 gives the
     * minimum (default 0), index 0 the maximum (default 100) and index 2 hideMinThumb. The
     * TypedArray is recycled once read.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            setRangeValues(0, 100);
        } else {
            TypedArray value = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0);
            Number minValue = readNumberAttr(value, 1, 0);
            Number maxValue = readNumberAttr(value, 0, 100);
            // Unchecked casts: T becomes whatever readNumberAttr returned, Float or Integer,
            // whatever the declared type argument is.
            absoluteMinValue = (T) minValue;
            absoluteMaxValue = (T) maxValue;
            updateRangeValues();
            hideMinThumb = value.getBoolean(2, false);
            value.recycle();
        }
	    
        // Starts with no range limit.
        rangeLimit = -1f;
        updateRangeValues();
	    
	    textSize = AppUtils.dpToPx(14,context);
	    padding = AppUtils.dpToPx( 8, context );
	    // Space above the thumbs: text size, an 8dp gap and the padding; if dpToPx doubles values,
	    // that is 28 + 16 + 16 = 60px.
	    topOffset = textSize + AppUtils.dpToPx(8, context) + padding;
	    startInset = AppUtils.dpToPx(0, context);
	    barHeight = AppUtils.dpToPx(defaultSize, context);
	    // getWidth() is still 0 here and leftEdge is 0, so only the vertical extent counts: a band
	    // barHeight tall centered at topOffset + halfThumbHeight. onDraw sets the horizontal sides
	    // each time.
	    bounds = new RectF( leftEdge, topOffset + halfThumbHeight - barHeight / 2f, getWidth() - leftEdge, topOffset + halfThumbHeight + barHeight / 2f);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Pixels a pointer must travel before ACTION_MOVE starts a drag that is not already
        // running.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Resets the absolute range to two Integers; since NumberType follows the minimum, selected
     * values then come back as Integer. Fractions are kept, so the selected values scale with the
     * new range.
     */
    public final void setRangeValues(int minValue, int maxValue) {
        this.absoluteMinValue = (T) Integer.valueOf(minValue);
        this.absoluteMaxValue = (T) Integer.valueOf(maxValue);
        updateRangeValues();
    }

    /**
     * Must run after every change to the absolute values, because conversions read only these
     * cached doubles and numberType.
     */
    private void updateRangeValues() {
        absoluteMinValueDouble = absoluteMinValue.doubleValue();
        absoluteMaxValueDouble = absoluteMaxValue.doubleValue();
        numberType = NumberType.fromNumber(absoluteMinValue);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /**
     * Stores the given listener.
     * @param listener The listener to store.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Handles thumb selection and movement.
     */
    @Override
    public boolean onTouchEvent( MotionEvent ev ) {
        // Returning false leaves the event unconsumed while the view is disabled.
        if (!isEnabled()) {
            return false;
        }

        final int action = ev.getAction();
        switch ( action & MotionEvent.ACTION_MASK ) {
        //first finger down only
        case MotionEvent.ACTION_DOWN: {
            // The pointer that went down becomes the active one; its x drives later moves until
            // pointer down or up events swap it.
            activePointerId = ev.getPointerId( ev.getPointerCount() - 1 );
            final int pointerIndex = ev.findPointerIndex( activePointerId );
            lastTouchX = ev.getX( pointerIndex );

            boolean minThumbPressed = isThumbHit( lastTouchX, normalizedMin);
            boolean maxThumbPressed = isThumbHit( lastTouchX, normalizedMax);

			if ( minThumbPressed && maxThumbPressed ) {
                // if both thumbs are pressed (they lie on top of each other),
                // choose the one with more room to drag. this avoids "stalling" the thumbs in a corner, not being able to drag them apart anymore.
                pressedThumb = ( lastTouchX / getWidth() > 0.5f ) ? ThumbTypes.MIN : ThumbTypes.MAX;
            } else if ( minThumbPressed ) {
                pressedThumb = ThumbTypes.MIN;
            } else if ( maxThumbPressed ) {
                pressedThumb = ThumbTypes.MAX;
            } else {
                pressedThumb = null;
            }

            // No thumb was hit: a touch at or left of the min thumb's right edge grabs the min
            // thumb with an offset. Example: min at 0.4, touch at 0.1 gives minDragOffset 0.3, so
            // moveThumb keeps the thumb at 0.4 and then moves it by the finger's change.
            if (pressedThumb == null) {
                if (normalizedToPixel(normalizedMin)  +halfThumbWidth >= lastTouchX) {
                    minDragOffset = normalizedMin - pixelToNormalized(lastTouchX);
                    pressedThumb = ThumbTypes.MIN;
                }
            }

            // Likewise a touch at or right of the max thumb's right edge grabs max, with
            // maxDragOffset = touch - max subtracted in moveThumb. A touch between the thumbs
            // matches neither.
            if (pressedThumb == null) {
                if (normalizedToPixel(normalizedMax)  +halfThumbWidth <= lastTouchX) {
                    maxDragOffset = pixelToNormalized(lastTouchX)- normalizedMax;
                    pressedThumb = ThumbTypes.MAX;
                }
            }

            // Touches that grab no thumb go to the superclass, whose return value decides whether
            // the rest of the gesture arrives here.
            if (pressedThumb == null) {
                return super.onTouchEvent(ev);
            }

            // A grab starts dragging at once; moveThumb applies the offset, and the parent is kept
            // from intercepting later moves.
            setPressed(true);
            invalidate();
            isDragging = true;
            moveThumb(ev);
            disallowParentIntercept();
            break;
        }
            case MotionEvent.ACTION_MOVE:
                if ( pressedThumb != null ) {
                    if ( isDragging ) {
                        moveThumb( ev );
                    } else {
                        // Drag not yet started: it begins only once the active pointer has moved
                        // more than touchSlop pixels from lastTouchX.
                        final int pointerIndex = ev.findPointerIndex( activePointerId );
                        final float x = ev.getX( pointerIndex );

                        if ( Math.abs( x - lastTouchX ) > touchSlop ) {
                            setPressed( true );
                            invalidate();
                            isDragging = true;
                            moveThumb( ev );
                            disallowParentIntercept();
                        }
                    }

                    if ( notifyWhileDragging && listener != null) {
                        getSelectedMinValue();
                        getSelectedMaxValue();
                    }
                }
                break;

            case MotionEvent.ACTION_UP: {
                // A release always applies the final pointer position to the pressed thumb,
                // whether or not a drag was running.
                if ( isDragging ) {
                    moveThumb( ev );
                    isDragging = false;
                    setPressed( false );
                } else {
                    //not dragging
                    isDragging = true;
                    moveThumb( ev );
                    isDragging = false;
                }
                // Resetting the grab and offsets here lets the next ACTION_DOWN start clean; a
                // directly hit thumb then uses zero offsets, so its center snaps to the finger.
                pressedThumb = null;
                minDragOffset = 0d;
                maxDragOffset = 0d;
                invalidate();
                if ( listener != null) {
                    getSelectedMinValue();
                    getSelectedMaxValue();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger takes over as the active pointer, taken as the last index in the
                // event.
                final int index = ev.getPointerCount() - 1;
                lastTouchX = ev.getX( index );
                activePointerId = ev.getPointerId( index );
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // This value is the index of the pointer that went up, taken from the action bits;
                // it is turned into an id for comparison with activePointerId.
                final int pointerId = ( ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                if ( ev.getPointerId( pointerId ) == activePointerId ) {
                    // If the active finger lifted, control passes to index 0, or to index 1 when
                    // index 0 is the one leaving.
                    final int newPointerIndex = ( pointerId == 0 ) ? 1 : 0;
                    lastTouchX = ev.getX( newPointerIndex );
                    activePointerId = ev.getPointerId( newPointerIndex );
                }
                invalidate();
                break;

            // Cancel stops the drag and clears the offsets without moving the thumb, which stays
            // where the last move put it.
            case MotionEvent.ACTION_CANCEL:
                if ( isDragging ) {
                    isDragging = false;
                    setPressed( false );
                }
                minDragOffset = 0d;
                maxDragOffset = 0d;
                invalidate();
                break;

            default:
                // do nothing
                break;
        }

        // Every other path reports the event as consumed.
        return true;
    }

    /**
     * Moves the pressed thumb to the x-coordinate of the active pointer.
     */
    private void moveThumb(MotionEvent ev) {
        // Converts the active pointer's x to a fraction and applies the drag offset; the setters
        // then clamp it. With hideMinThumb set, a grabbed min thumb does not move.
        final float x = ev.getX( ev.findPointerIndex( activePointerId ) );
        if ( ThumbTypes.MIN.equals( pressedThumb ) && !hideMinThumb ) {
            setNormalizedMinValue( pixelToNormalized( x ) + minDragOffset);
        } else if ( ThumbTypes.MAX.equals( pressedThumb ) ) {
            setNormalizedMaxValue( pixelToNormalized( x ) - maxDragOffset );
        }
    }

    /**
     * Keeps the parent from intercepting touch events while a thumb is dragged.
     */
    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent( true );
        }
    }

	@Override
	protected synchronized void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// Width falls back to 200px only when the parent leaves it unspecified; EXACTLY and
		// AT_MOST both take the offered size.
		int width = 200;
		if ( MeasureSpec.getMode( widthMeasureSpec ) != MeasureSpec.UNSPECIFIED ) {
			width = MeasureSpec.getSize( widthMeasureSpec );
		}
		// Height is the thumb bitmap plus 40dp, capped by any offered height; a 60px thumb with
		// 80px added gives 140, cut to 100 under AT_MOST 100.
		int height = thumbBitmap.getHeight() + AppUtils.dpToPx(40, getContext());
		if ( MeasureSpec.getMode( heightMeasureSpec ) != MeasureSpec.UNSPECIFIED ) {
			height = Math.min( height, MeasureSpec.getSize( heightMeasureSpec ) );
		}
		setMeasuredDimension( width, height );
	}

	@Override
	protected synchronized void onDraw( Canvas canvas ) {
        super.onDraw(canvas);
		paint.setTextSize( textSize );
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( COLOR_BAR_BACKGROUND );
		paint.setAntiAlias( true );
		
		// leftEdge is recomputed here, before any conversion in this pass; until the first draw it
		// is 0.
		leftEdge = startInset + halfThumbWidth;
				
		// draw seek bar background line dark overlay
		bounds.left = leftEdge;
		// The left band runs from the bar start to the min thumb's center; the right band below
		// runs from the max thumb's center to the bar end.
		bounds.right = normalizedToPixel(normalizedMin);
		canvas.drawRect(bounds, paint );
		
		bounds.left = normalizedToPixel(normalizedMax);
		bounds.right = getWidth() - leftEdge;
		canvas.drawRect( bounds, paint );

		final boolean selectedValuesAreDefault = (getSelectedMinValue().equals(getAbsoluteMinValue()) && getSelectedMaxValue().equals(getAbsoluteMaxValue()));

		bounds.left = normalizedToPixel(normalizedMin);
		bounds.right = normalizedToPixel(normalizedMax);
		// Color.alpha(0) is 0, a fully transparent color, so this rectangle leaves the selected
		// span uncovered.
		paint.setColor(Color.alpha(0));
		canvas.drawRect(bounds, paint);
		paint.setColor(COLOR_SELECTED_BAR);

        // Thumbs are drawn after the bands so they sit on top; a hidden min thumb is skipped,
        // though its position still bounds the left band.
        if (!hideMinThumb) {
            drawThumb(normalizedToPixel(normalizedMin), ThumbTypes.MIN.equals(pressedThumb), canvas);
        }
        drawThumb(normalizedToPixel(normalizedMax), ThumbTypes.MAX.equals(pressedThumb), canvas);
        if (showSlider) {
            // The slider is stored as a fraction, so it keeps its place along the bar when the
            // width changes; its top is at leftEdge + topOffset.
            final float sliderPos = normalizedToPixel(sliderPosition);
            paint.setColor(COLOR_WHITE);
            canvas.drawBitmap(sliderBitmap, sliderPos - halfSliderWidth, leftEdge + topOffset, paint);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Saves only the two fractions beside the superclass state, under fixed keys; range
        // values, limits and slider state are not stored.
        Bundle bundle = new Bundle();
        bundle.putParcelable("dasgazcbetrw", super.onSaveInstanceState());
        bundle.putDouble("qweiotcbols", normalizedMin);
        bundle.putDouble("ajjgaxjtdy", normalizedMax);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcel) {
        // The parcel must be the Bundle built by onSaveInstanceState; any other Parcelable fails
        // this cast.
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("dasgazcbetrw"));
        normalizedMin = bundle.getDouble("qweiotcbols");
        normalizedMax = bundle.getDouble("ajjgaxjtdy");
    }

	/**
	 * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
	 *
	 * @param x       The x-coordinate in pixel where to draw the image.
	 * @param pressed Is the thumb currently in "pressed" state?
	 * @param canvas  The canvas to draw upon.
	 */
	private void drawThumb( float x, boolean pressed, Canvas canvas ) {
        if (pressed) {
            paint.setColor(COLOR_WHITE);
        } else {
            paint.setColor(COLOR_THUMB_INACTIVE);
        }
		// topOffset / 3 is integer division, so 60 gives 20 and 50 gives 16; leftEdge, a
		// horizontal inset, is also added to the top.
		canvas.drawBitmap(thumbBitmap, x - halfThumbWidth, leftEdge + topOffset/3, paint);
	}

    /**
     * Checks whether the given x-coordinate lies within half a thumb width of the given normalized thumb position.
     */
    private boolean isThumbHit(float touchX, double normalizedThumbValue) {
        // Example: a thumb centered at 300px with halfThumbWidth 25 is hit by touches from 275
        // through 325.
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= halfThumbWidth;
    }

    private T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    private T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Pass -1 to remove the limit; a new limit applies at the next setNormalizedMinValue call, not
     * to the current position.
     */
    public void setNormalizedMinValueLimit(double val) {
        minLimit = val;
    }

    /**
     * Pass -1 to remove the limit; it applies at the next setNormalizedMaxValue call.
     */
    public void setNormalizedMaxValueLimit(double val) {
        maxLimit = val;
    }

    /**
	 * Returns the currently selected min value.
	 *
	 * @return The currently selected min value.
	 */
    private T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

	/**
	 * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
	 *
	 * @param value The Number value to set the minimum value to. Will be clamped to given absolute minimum/maximum range.
	 */
    private void setSelectedMinValue( T value ) {
        double normValue = getAbsoluteMaxValue().doubleValue() - getAbsoluteMinValue().doubleValue();
        // With equal absolute bounds the min goes to 0.
        if(0 == normValue) {
            setNormalizedMinValue(0d);
        }else {
            setNormalizedMinValue(valueToNormalized(value));
        }
	}

	/**
	 * Getter for currently selected max value.
	 * @return Currently selected max value.
	 */
    private T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    private void setSelectedMaxValue(T value) {
        double normValue = getAbsoluteMaxValue().doubleValue() - getAbsoluteMinValue().doubleValue();
        // With equal absolute bounds the max goes to 1, so the span covers the whole bar.
        if(0 == normValue) {
            setNormalizedMaxValue(1d);
        }else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    public void setNormalizedMinValue (double value) {
        applyNormalizedMinValue (value, true);
    }

    /**
     * Order matters: the range limit pulls the value up toward normalizedMax first, minLimit can
     * raise it further, and the final clamp keeps it within [0, normalizedMax]. Example: max 0.8,
     * rangeLimit 0.3, value 0.2 becomes 0.5; with minLimit 0.6 it becomes 0.6. force only controls
     * the redraw.
     */
    public final void applyNormalizedMinValue(double value, boolean force) {
        if (rangeLimit != - 1 && normalizedMax - value > rangeLimit) {
            value = normalizedMax - rangeLimit;
        }

        if (minLimit != -1 && minLimit > value) {
            value = minLimit;
        }

        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        if (force) {
            invalidate();
        }
    }
	/**
	 * Converts a normalized value to a Number object in the value space between absolute minimum and maximum,
	 * rounded to two decimal places.
	 */
    private T normalizedToValue( double normalized ) {
        // Maps the fraction onto the absolute range and rounds to two decimals before narrowing.
        // Example: range 0..100, fraction 0.33371 gives 33.371, rounded to 33.37, returned as 33
        // for Integer or 33.37 for Double.
        double v = absoluteMinValueDouble + normalized * (absoluteMaxValueDouble - absoluteMinValueDouble);
        return (T) numberType.toNumber( Math.round( v * 100 ) / 100d );
    }

	/**
	 * Converts the given Number value to a normalized double.
	 *
	 * @param value The Number value to normalize.
	 * @return The normalized double.
	 */
    private double valueToNormalized( T value ) {
        if ( 0 == absoluteMaxValueDouble - absoluteMinValueDouble ) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // Example: range 10..110 maps value 35 to 25 / 100 = 0.25.
        return ( value.doubleValue() - absoluteMinValueDouble) / (absoluteMaxValueDouble - absoluteMinValueDouble);
    }

    /**
	 * Converts a normalized value into screen space.
	 *
	 * @param normalizedCoord The normalized value to convert.
	 * @return The converted value in screen space.
	 */
	private float normalizedToPixel( double normalizedCoord ) {
		// Inverse of pixelToNormalized over the inset bar. Example: width 1000, leftEdge 20:
		// fraction 0.5 gives 20 + 0.5 * 960 = 500px.
		double result = leftEdge + normalizedCoord * ( getWidth() - 2 *leftEdge);
        return (float) result;
    }

	/**
	 * Converts screen space x-coordinates into normalized values.
	 *
	 * @param screenCoord The x-coordinate in screen space to convert.
	 * @return The normalized value.
	 */
    public final double pixelToNormalized( float screenCoord ) {
        float width = getWidth();
        // Views no wider than both insets, including width 0 before layout, map every x to 0.
        if ( width <= 2 *leftEdge ) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            double result = ( screenCoord - leftEdge) / (width - 2 *leftEdge);
            // Clamped so touches past either end pin to 0 or 1; with width 1000 and leftEdge 20, x
            // 260 gives 240 / 960 = 0.25 and x 5 gives 0.
            return Math.min( 1d, Math.max( 0d, result ) );
        }
    }
	
	/**
	 * Pixel x of the min thumb's center, meaningful after layout and the first draw have set width
	 * and leftEdge.
	 */
	public float getFirstSticker() {
		return normalizedToPixel(normalizedMin);
	}

	public float getLastSticker() {
		return normalizedToPixel(normalizedMax);
	}

	public interface OnRangeSeekBarChangeListener<T> {
	}

    public void setShowSlider(boolean showSlider) {
        this.showSlider = showSlider;
        invalidate();
    }

    public void setSliderPosition(float x) {
        // Clamped to [0, 1] and stored as a fraction, so the slider stays on the bar even for x
        // outside it.
        sliderPosition = pixelToNormalized(x);
        invalidate();
    }

	public void setNormalizedMaxValue (double value) {
        // Mirror of applyNormalizedMinValue: the range limit pulls the value down toward
        // normalizedMin, maxLimit can lower it further, and the clamp keeps it in [normalizedMin,
        // 1]. Example: min 0.2, rangeLimit 0.3, value 0.9 becomes 0.5. Always redraws.
        if (rangeLimit != - 1 && value - normalizedMin > rangeLimit) {
            value = rangeLimit + normalizedMin;
        }

        if (maxLimit != -1 && maxLimit < value) {
            value = maxLimit;
        }

        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

	// Helper enum to handle conversion into and out of normalized space.
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Tested in a fixed order; any other Number subclass throws, and a null value fails every
         * test and then throws NullPointerException at getClass.
         */
        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        /**
         * Narrowing casts truncate toward zero: 33.99 gives 33 as INTEGER. For BYTE and SHORT,
         * values past the type's range wrap after conversion to int, so 200.0 becomes -56 as a
         * byte.
         */
        public final Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }
            // Java needs a statement after this switch; each of the seven constants returns before
            // reaching it.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
}
