/*
 * Lays out its children on a circular arc around the view's center, rotates them by drag or fling,
 * and draws an optional background bitmap scaled to the circle. Each child must be a LinearLayout
 * whose first child is a CircleImageView. onLayout works out the arc's start angle and span from
 * how far the view sticks out past its parent's edges, places the children, and then calls
 * startFling. That first spin reveals the items one by one, and dragging is ignored until every
 * item is shown. Drag deltas go through rotate. Flings and snaps post RotationRunnable frames,
 * which share currentAngle, selectedIndex, idle and rotating with the touch handlers.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;
import com.cysavik.util.tutor.TutorHandler;

import java.util.Random;

public class PredictionCircleLayout extends ViewGroup
{
	private static final String TAG = "PredictionCircleLayout";
	
	private OnItemClickListener itemClickListener = null;
	private OnItemSelectedListener itemSelectedListener = null;
	private OnCenterClickListener centerClickListener = null;
	private OnRotationFinishedListener rotationFinishedListener = null;
	private OnLongTapListener longTapListener = null;
	private OnStartRotationListener startRotationListener = null;
	private OnTapOutCircleListener tapOutCircleListener = null;
	/**
	 * Index of the child hit by the last single tap or long press, or -1 when none was hit.
	 */
	private int touchedIndex = -1;
	private View pressedView = null;
	/**
	 * Set by rotate to the position of the item that lies within half an angle step of startAngle;
	 * ACTION_UP and the snap logic look up this child.
	 */
	private int selectedIndex = 0;
	private int maxChildWidth = 0, maxChildHeight = 0;
	private int childWidth = 0, childHeight = 0; 
	private int radius = 0;

	private boolean idle = true;
	/**
	 * Arc span in degrees over which the children are spread; getAngleStep treats exactly 360 as a
	 * closed circle.
	 */
	public float sectionAngle = 180;
	/**
	 * Running angle used while positioning children; onLayout uses -1 to mean the arc geometry has
	 * not been computed yet in this pass.
	 */
	private float currentAngle = -1;
	private float startAngle = 90.0f;
	private float initialAngle = 90.0f;
	/**
	 * Total absolute rotation seen while items are still being revealed; rounding it by the angle
	 * step gives countShowingElements.
	 */
	private float sumDegree;
	private int countShowingElements;

	private int viewWidth, viewHeight;
	private boolean selectEnabled = true;
	private boolean rotatable = true;

	private boolean fadingOut;
	/**
	 * Number of frames a velocity is spread over: each frame rotates velocity / sampleCount
	 * degrees.
	 */
	private int sampleCount = 35;

	private int outerRadius;
	private int centerX;

	private int centerY;
	/**
	 * Per-frame divisor for velocity; with sampleCount 35 it is 5.822/35 + 1 ≈ 1.166, and with 75
	 * it is ≈ 1.078.
	 */
	private float deceleration = (5.822f / sampleCount) + 1;

	private float radiusScale = 1f;
	/**
	 * Set on ACTION_DOWN so that the next rotate call decides direction, which snapToItem then
	 * uses as the sign of its velocity.
	 */
	private boolean directionPending;
	private int direction = 1;
	private double lastAngle;
	private boolean rotating = false;
	/**
	 * Most recent runnable started above 1 deg/s; an older runnable that sees it has been replaced
	 * ends instead of finishing the stop.
	 */
	private RotationRunnable pendingAnimation = null;

	private boolean moved = false;
	private GestureDetector gestureDetector;

	/**
	 * Indexed by quadrantOf's result (1 to 4), so slot 0 is never set; cleared on each ACTION_DOWN
	 * and read by onFling.
	 */
	private boolean[] quadrantTouched;
	private Bitmap sourceBitmap;
	private Bitmap scaledBitmap;
	private Matrix matrix;

	public PredictionCircleLayout(Context context)
	{
		this(context, null);
	}

	public PredictionCircleLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PredictionCircleLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(getContext(), new GestureListener());

		quadrantTouched = new boolean[] { false, false, false, false, false };

		if(attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Circle);
			int bgResourceID = -1;
			// Styleable indices: 0 background, 1 radius scale, 2 initial angle, 3 rotatable, 4
			// select enabled, 5 sample count; sampleCount defaults to 75 here, not 35, so
			// deceleration is recomputed.
			initialAngle = a.getFloat(2, 90);
			selectEnabled = a.getBoolean(4, true);
			rotatable = a.getBoolean(3, true);
			sampleCount = a.getInt(5, 75);
			deceleration = (5.822f / sampleCount) + 1;

			radiusScale = a.getFloat(1, 1f);
			// A circle that cannot rotate cannot select either, which makes snapToItem return at
			// once.
			if(!rotatable) {
				selectEnabled = false;
			}

			if(sourceBitmap == null) {
				bgResourceID = a.getResourceId(0, -1);
				if(bgResourceID != -1) {
					sourceBitmap = BitmapFactory.decodeResource(getResources(), bgResourceID);
				}
			}

			a.recycle();
			if(matrix == null) matrix = new Matrix();
			else matrix.reset();
			// A ViewGroup skips onDraw unless this is cleared, so the background is drawn only
			// when attributes were given.
			setWillNotDraw(false);
		}
	}

	public View getSelectedItem()
	{
		if(selectedIndex >= 0) return getChildAt(selectedIndex);
		else return null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int height = getHeight();
		final int width = getWidth();

		viewHeight = height;
		viewWidth = width;

		if(sourceBitmap != null) {
			if(scaledBitmap == null) {
				matrix = new Matrix();
				// Scales the bitmap so each side equals 2 * (radius + childWidth / 4); for
				// example, radius 300 and childWidth 120 give 660 px. The result is cached in
				// scaledBitmap and not rebuilt.
				float scaleX = (float)((radius + childWidth / 4) * 2) / sourceBitmap.getWidth();
				float scaleY = (float)((radius + childWidth / 4) * 2) / sourceBitmap.getHeight();
				matrix.postScale(scaleX, scaleY);
				scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);
			}
			if(scaledBitmap != null) {
				int xCoord = (width - scaledBitmap.getWidth()) / 2;
				int yCoord = (height - scaledBitmap.getHeight()) / 2;
				canvas.rotate(0, width / 2, height / 2);
				canvas.drawBitmap(scaledBitmap, xCoord, yCoord, null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		maxChildWidth = 0;
		maxChildHeight = 0;
		// Children are first measured against the available width, then measured again to exactly
		// the largest size, so that every child ends up the same size.
		int wWs = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int wHs = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if(v.getVisibility() != GONE) {
				v.measure(wWs, wHs);
				maxChildWidth = Math.max(maxChildWidth, v.getMeasuredWidth());
				maxChildHeight = Math.max(maxChildHeight, v.getMeasuredHeight());
			}
		}
		wWs = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
		wHs = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
		for(int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if(v.getVisibility() != GONE) {
				v.measure(wWs, wHs);
			}
		}
		int measuredWidth = maxChildWidth; 
		int measuredHeight = maxChildHeight;
		// The view asks for the largest child's size, limited by the parent's specs.
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		// The spin posted below rotates about the size laid out here, before any draw.
		viewWidth = width;
		viewHeight = height;

		boolean rtl = AppUtils.isRtlDirection();

		final int count = getChildCount();
		// A third of the shorter side; for example, 900x1200 gives 300.
		radius = width > height ? height / 3 : width / 3;
		// Resetting to -1 makes the first visible child compute the arc geometry, so angleStep is
		// always set at the later getAngleStep call.
		currentAngle = -1;
		float angleStep = 0;
		if(currentAngle != -1) angleStep = getAngleStep(count);
		View v;
		for(int i = 0; i < count; i++) {
			v = getChildAt(i);
			LinearLayout itemContainer = (LinearLayout)v;
			final CircleImageView imageView = (CircleImageView)itemContainer.getChildAt(0);
			if(imageView.getVisibility() != GONE) {
				if(currentAngle == -1) {
					outerRadius = radius + getChildAt(0).getHeight() / 2;
					centerX = width / 2;
					centerY = height / 2;
					// try to correct margins for first item
					float correction = (float)(radius / 2 - imageView.getMeasuredWidth() * .80d);
					// edgeDist is how far the circle reaches past the left edge (the right margin
					// in RTL), and angl is the arc cut off there: 2*acos(1 - d/r). With d equal to
					// radius, angl is 180 and addAngle is 0.
					float edgeDist = -(rtl ? ((FrameLayout.LayoutParams)getLayoutParams()).rightMargin : l) - correction;
					float angl = (float)Math.toDegrees(Math.acos(1 - edgeDist / radius) * 2);
					float addAngle = rtl ? -90f + angl / 2f : 90f - angl / 2f;
					float dist;
					boolean top = false;
					boolean bottom = false;

					// A positive dist means the circle crosses the top of the parent, so the start
					// angle moves past the hidden part.
					dist = -t - correction;
					if(dist > 0) {
						top = true;

						angl = (float)Math.toDegrees(Math.acos(1 - dist / radius) * 2);
						float add2Angle = angl / 2f;
						float initAngle = initialAngle - 180f + addAngle;
						startAngle = initialAngle + add2Angle;
						sectionAngle = initAngle + 360f - startAngle;
					}

					// Same test for the bottom edge, measured against the parent's height.
					dist = b - ((FrameLayout)getParent()).getMeasuredHeight() - correction;
					if(dist > 0) {
						bottom = true;

						angl = (float)Math.toDegrees(Math.acos(1 - dist / radius) * 2);
						float add2Angle = angl / 2f;
						if(!top) startAngle = initialAngle - addAngle;
						if(rtl) {
							sectionAngle = 90f + add2Angle;
							float section2Angle = startAngle - sectionAngle;
							startAngle = sectionAngle;
							sectionAngle = section2Angle;
						} else {
							sectionAngle = 90f - add2Angle + 360f - startAngle;
						}
					}

					// No overflow at top or bottom: the arc is centred on initialAngle. For
					// example, initialAngle 90 with addAngle 0 gives a start of 90 and a span of
					// 180.
					if(!top && !bottom) {
						startAngle = initialAngle - addAngle;
						sectionAngle = 180f + 2 * addAngle;
					}
					
					angleStep = getAngleStep(count);
					// Item size grows with the spacing; for example, radius 300 and step 30 add
					// 300*0.003*30 = 27 px to the base sticker size.
					childWidth = (int)(radius * 0.003 * angleStep + getResources().getDimensionPixelSize(R.dimen.prediction_sticker_size));
					childHeight = childWidth;
				}

				imageView.setAngle(currentAngle);
				imageView.setPosition(i);
				
				// Only the vertical offset is multiplied by radiusScale, so values other than 1
				// stretch the circle into an ellipse; screen y grows downward.
				int cTop = Math.round((float)(height / 2 - childHeight / 2 + radius * radiusScale * Math.sin(Math.toRadians(startAngle + currentAngle))));
				int cLeft = Math.round((float)(width / 2 - childWidth / 2 + radius * Math.cos(Math.toRadians(startAngle + currentAngle))));
				itemContainer.layout(cLeft, cTop, cLeft + childWidth, cTop + childHeight);

				currentAngle += angleStep;
			}
		}

		// Runs once per instance because of the fadingOut guard; it hides every item and starts
		// the reveal spin.
		startFling();
	}

	private float getAngleStep(int childCount)
	{
		// An open arc puts items on both ends (180 over 7 items gives 30°); a full circle divides
		// by the count so the first and last do not overlap (360 over 6 gives 60°).
		return sectionAngle == 360 ? sectionAngle / childCount : sectionAngle / (childCount - 1);
	}

	private void rotate(float degree)
	{
		final int childCount = getChildCount();
		final float angleStep = getAngleStep(childCount);
		View v;
		float angle;

		// During the reveal, each degree turned adds to the count of shown items; for example,
		// step 30 and a sum of 95 give round(3.17) = 3.
		if(countShowingElements != childCount) {
			sumDegree += Math.abs(degree);
			countShowingElements = (int)Math.round(sumDegree / angleStep);
		}

		final int startAnimAt = countShowingElements;

		if(directionPending) {
			// Values at or below -300 count as positive, since crossing angleAt's 0/360 seam gives
			// deltas of about ±360.
			if(degree < 0 && degree > -300) {
				direction = -1;
		} else {
				direction = 1;
		}
		}
		directionPending = false;

		currentAngle += degree;
		// Keeps currentAngle within 0 to 360 before the loop lays out the items.
		if(currentAngle > 360f) currentAngle -= 360f;
		else if(currentAngle < 0.0f) currentAngle += 360f;

		for(int i = 0; i < childCount; i++) {
			float alpha = 1;
			// Degrees left before the end of the arc; items within 10° of it fade in linearly, so
			// 5° gives alpha 0.5.
			angle = sectionAngle + angleStep / 2 - currentAngle;
			if(countShowingElements == childCount) angle = Math.abs(angle);
			if(angle > 0 && angle < 10) {
				alpha = angle / 10;
			}

			// Past the end of the arc an item wraps back by one span plus one step, which makes
			// the items cycle.
			if(currentAngle > sectionAngle + angleStep / 2) currentAngle -= sectionAngle + angleStep;

			v = getChildAt(i);

			LinearLayout itemContainer = (LinearLayout)v;

			final CircleImageView imageView = (CircleImageView)itemContainer.getChildAt(0);

			// Items not yet revealed keep the alpha 0 that startFling gave them.
			if(imageView.getAlpha() != alpha && i < startAnimAt) {
				imageView.setAlpha(alpha);
			}

			if(imageView.getVisibility() != GONE) {
				int cTop = Math.round((float)(viewHeight / 2 - childHeight / 2 + radius * radiusScale * Math.sin(Math.toRadians(startAngle + currentAngle))));
				int cLeft = Math.round((float)(viewWidth / 2 - childWidth / 2 + radius * Math.cos(Math.toRadians(startAngle + currentAngle))));
				imageView.setAngle(currentAngle);
				// The item within half a step of startAngle becomes the selection.
				if(Math.abs(currentAngle - startAngle) < angleStep / 2) {
					if(selectedIndex != imageView.getPosition()) {
						selectedIndex = imageView.getPosition();
						if(itemSelectedListener != null) {
							if(selectEnabled) imageView.getName();
						}
					}
				}
				itemContainer.layout(cLeft, cTop, cLeft + childWidth, cTop + childHeight);
				currentAngle += angleStep;
			}
		}
	}

	private double angleAt(double x, double y)
	{
		// Coordinates relative to the center, with y flipped so that up is positive.
		double xc = x - viewWidth / 2.0;
		double yc = viewHeight - y - viewHeight / 2.0;

		double rad, fin = 0.0;
		// Returns degrees counterclockwise from the positive x axis, from 0 to 360; a point
		// straight above the center is in quadrant 1, and asin(1) gives 90.
		switch(quadrantOf(xc, yc)) {
			case 2:
			case 3:
				rad = Math.asin(yc / Math.hypot(xc, yc));
				fin = 180.0 - (rad * 180.0 / Math.PI);
				break;
			case 1:
				rad = Math.asin(yc / Math.hypot(xc, yc));
				fin = rad * 180.0 / Math.PI;
				break;
			case 4:
				rad = Math.asin(yc / Math.hypot(xc, yc));
				fin = rad * 180.0 / Math.PI + 360;
				break;
		}
		return fin;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!isEnabled()) return false;
		// Dragging works only after the reveal has shown every item.
		if(rotatable && countShowingElements == getChildCount()) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Taps farther out than the radius plus half an item's height count as outside
					// the circle.
					outerRadius = radius + getChildAt(0).getHeight() / 2;
					centerX = getWidth() / 2;
					float xDiff = centerX - event.getX();
					centerY = getHeight() / 2;
					float yDiff = centerY - event.getY();
					float dist = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
					if(dist > outerRadius) {
						tapOutCircleListener.onTapOutCircle();
					}
					directionPending = true;
					for(int i = 0; i < quadrantTouched.length; i++) {
						quadrantTouched[i] = false;
					}
					idle = false;
					moved = false;
					lastAngle = angleAt(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					idle = true;
					// When the finger lifts after a drag or during a spin, a snap onto the
					// selected item starts.
					if(moved || rotating) {
						CircleImageView civ = (CircleImageView)((LinearLayout)getChildAt(selectedIndex)).getChildAt(0);
						snapToItem(civ, 0);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					moved = true;
					rotating = true;
					double current = angleAt(event.getX(), event.getY());
					// Moving the finger counterclockwise raises the angle, so the delta is
					// negative and the items turn the same way.
					double delta = lastAngle - current;
					rotate((float)delta);
					lastAngle = current;
					break;
			}
		}

		// Quadrants are recorded and the gesture detector is fed even when dragging is disabled;
		// returning true keeps the gesture's later events coming.
		int quadrant = quadrantOf(event.getX() - viewWidth / 2, viewHeight - event.getY() - viewHeight / 2);
		quadrantTouched[quadrant] = true;

		gestureDetector.onTouchEvent(event);
		return true;
	}

	private static int quadrantOf(double xc, double yc)
	{
		if(xc >= 0.0) {
			return yc >= 0.0 ? 1 : 4;
		} else {
			return yc >= 0.0 ? 2 : 3;
		}
	}

	private void startFling()
	{
		// fadingOut is never cleared, so later layouts do not hide the items or spin again.
		if(fadingOut) return;
		fadingOut = true;

		final int count = getChildCount();
		LinearLayout itemContainer;
		CircleImageView imageView;
		for(int i = 0; i < count; i++) {
			itemContainer = (LinearLayout)getChildAt(i);
			imageView = (CircleImageView)itemContainer.getChildAt(0);
			if(imageView.getAlpha() != 0) {
				imageView.setAlpha(0f);
			}
		}
		// Spins against the arc at six spans per second; for example, 180 gives -1080, posted 50
		// ms after layout.
		float velocity = -1 * sectionAngle * 6;
		postDelayed(new RotationRunnable(velocity), 50);
	}

	/**
	 * Finds a start velocity by running the frame loop in reverse: it grows velocity by
	 * deceleration - 0.01 until the summed per-frame steps reach the item's distance from
	 * startAngle. Decaying from that value should carry the item about that far; rand adds less
	 * than 1.
	 */
	private void snapToItem(CircleImageView imageView, double rand)
	{
		if(!selectEnabled) return;
		rotating = true;
		float rotation = 0;
		float velocity = 1;
		float get2ItemDistance = startAngle - imageView.getAngle();
		// Folds the distance into the arc, so that a turn of more than 180 takes the shorter way.
		if(get2ItemDistance < 0) get2ItemDistance += sectionAngle;
		if(get2ItemDistance > 180) get2ItemDistance = sectionAngle - get2ItemDistance;

		while(rotation < get2ItemDistance) {
			rotation += velocity / sampleCount;
			velocity *= (deceleration - 0.01);
	}
	
		post(new RotationRunnable(direction * velocity + (float)rand, (byte)0));
	}

	/**
	 * Runs one animation frame: rotates by velocity / sampleCount, divides velocity by
	 * deceleration, and posts itself again until it stops.
	 */
	private final class RotationRunnable implements Runnable
	{
		private boolean firstRun = true;
		private boolean fastStart = false;
		private float velocity;
		private float angleStep;

		public RotationRunnable(float velocity, byte mode)
		{
			this.velocity = velocity;
			this.angleStep = getAngleStep(getChildCount());
			firstRun = true;
			// Only fast starts take over pendingAnimation; slow snap runnables never do.
			if(Math.abs(velocity) > 1) {
				fastStart = true;
				pendingAnimation = this;
	}
	}
	
		public RotationRunnable(float velocity)
		{
			this(velocity, (byte)0);
		}

		@Override
		public final void run()
		{
			rotating = true;
			// While a finger is down the frame does nothing and does not post again, which cancels
			// the animation.
			if(idle) {
				float delta = velocity / sampleCount;

				if(selectEnabled) {
					if(Math.abs(velocity) > 1) {
						// Stops once the speed is under 200 and an item lies within 0.1° of a step
						// boundary.
						if(Math.abs(velocity) < 200 && (Math.abs(currentAngle - startAngle) % angleStep) < 0.1) {
							// stop rotation
							if(fastStart && pendingAnimation == this) {
								if(Math.abs(currentAngle - startAngle) % angleStep < 2) {
									// rotation stopped on destination item
									if(rotationFinishedListener != null) {
										rotating = false;
										CircleImageView civ = (CircleImageView)((LinearLayout)getChildAt(selectedIndex)).getChildAt(0);
										civ.getName();
									}
								}
							} else {
								// A runnable that has been replaced, or that did not start fast,
								// ends here without posting again.
								rotating = true;
								return;
							}
						} else if(Math.abs(delta) > .01) {
							// rotation in progress
							rotate(delta);
							velocity /= deceleration;
							post(this);
							return;
						}
					} else {
						// snap to item and start random animation
						if(firstRun) {
							firstRun = false;
							LinearLayout itemContainer = (LinearLayout)getChildAt(selectedIndex);
							CircleImageView imageView = (CircleImageView)itemContainer.getChildAt(0);
							double rand = new Random().nextDouble();
							snapToItem(imageView, rand);
							return;
						}
		}
				} else {
					// Without selection the spin just slows down and stops once a frame moves less
					// than 0.01°.
					if(Math.abs(delta) > .01) {
						rotate(delta);
						velocity /= deceleration;
						post(this);
					}
				}
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		itemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		itemSelectedListener = listener;
	}

	public void setOnCenterClickListener(OnCenterClickListener listener)
	{
		centerClickListener = listener;
	}

	public void setOnRotationFinishedListener(OnRotationFinishedListener listener)
	{
		rotationFinishedListener = listener;
	}

	public void setOnStartRotation(OnStartRotationListener listener)
	{
		startRotationListener = listener;
	}

	public void setOnTapOutCircleListener(OnTapOutCircleListener listener)
	{
		tapOutCircleListener = listener;
	}

	public void setOnLongTapListener(OnLongTapListener listener)
	{
		longTapListener = listener;
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if(!rotatable) return false;
			rotating = true;
			int q1 = quadrantOf(e1.getX() - viewWidth / 2, viewHeight - e1.getY() - viewHeight / 2);
			int q2 = quadrantOf(e2.getX() - viewWidth / 2, viewHeight - e2.getY() - viewHeight / 2);
			// Flips the sign for start and end quadrant pairs where the summed fling speeds point
			// against the turn; in the 2→4 and 4→2 cases, a touch in quadrant 3 decides it.
			boolean reversed = (q1 == 2 && q2 == 2 && Math.abs(velocityX) < Math.abs(velocityY)) || (q1 == 3 && q2 == 3) || (q1 == 1 && q2 == 3)
							|| (q1 == 4 && q2 == 4 && Math.abs(velocityX) > Math.abs(velocityY)) || (q1 == 2 && q2 == 3) || (q1 == 3 && q2 == 2)
							|| (q1 == 3 && q2 == 4) || (q1 == 4 && q2 == 3) || (q1 == 2 && q2 == 4 && quadrantTouched[3])
							|| (q1 == 4 && q2 == 2 && quadrantTouched[3]);
			// For example, velocityX 800 and velocityY 400 give 300.
			float velocity = (velocityX + velocityY) / 4;
			if(reversed) velocity = -velocity;
			post(new RotationRunnable(velocity));

			TutorHandler handler = TutorHandler.getInstance();
			if(handler.isTutorial && (handler.currentScreen == TutorHandler.Screen.ANIMATED_3D_3 || handler.currentScreen == TutorHandler.Screen.ANIMATED_3D_4
							|| handler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4 || handler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5
							|| handler.currentScreen == TutorHandler.Screen.PREDICTION_2 || handler.currentScreen == TutorHandler.Screen.PREDICTION_3)) {
				handler.pauseTimeout();
				handler.resumeTimeout();
			}
			return true;
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent e)
		{
			int childCount = getChildCount();
			int index = -1;
			float x = e.getX();
			float y = e.getY();
			View v;
			// Strict hit test against each child's bounds; the first child in order wins.
			for(int i = 0; i < childCount; i++) {
				v = getChildAt(i);
				if(v.getLeft() < x && v.getRight() > x && v.getTop() < y && v.getBottom() > y) {
					index = i;
					break;
				}
			}
			touchedIndex = index;
			if(touchedIndex >= 0) {
				pressedView = getChildAt(touchedIndex);
				pressedView.setPressed(true);
			} else {
				pressedView = null;
				float centerX = viewWidth / 2;
				float centerY = viewHeight / 2;
				// A tap in a child-sized square at the center is consumed when a center listener
				// is set.
				if(e.getX() < centerX + childWidth / 2 && e.getX() > centerX - childWidth / 2 && e.getY() < centerY + childHeight / 2
								&& e.getY() > centerY - childHeight / 2) {
					if(centerClickListener != null) {
						return true;
					}
				}
			}
			if(pressedView != null) {
				CircleImageView circleImageView = (CircleImageView)((LinearLayout)pressedView).getChildAt(0);
				if(itemClickListener != null) {
					itemClickListener.onItemClick(pressedView, circleImageView);
				}
				return true;
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public final void onLongPress(MotionEvent e)
		{
			// Same hit test as a single tap; only a hit on an item reaches the long-tap listener.
			pressedView = null;
			int childCount = getChildCount();
			int index = -1;
			float x = e.getX();
			float y = e.getY();
			View v;
			for(int i = 0; i < childCount; i++) {
				v = getChildAt(i);
				if(v.getLeft() < x && v.getRight() > x && v.getTop() < y && v.getBottom() > y) {
					index = i;
					break;
				}
			}
			touchedIndex = index;
			if(touchedIndex >= 0) {
				pressedView = getChildAt(touchedIndex);
				pressedView.setPressed(true);
				CircleImageView circleImageView = (CircleImageView)((LinearLayout)pressedView).getChildAt(0);
				if(pressedView != null && longTapListener != null) {
					longTapListener.onLongTapListener(pressedView, circleImageView);
				}
			}
		}
	}

	/**
	 * Returns whether rotation is allowed, not whether an animation is running; getRotationState
	 * reports that.
	 */
	public boolean getIsRotating()
	{
		return rotatable;
	}

	/**
	 * Setting false blocks drag and fling rotation, but the posted animations still run.
	 */
	public void setIsRotation(boolean isRotationPaused)
	{
		rotatable = isRotationPaused;
	}

	public boolean getRotationState()
	{
		return rotating;
	}

	public interface OnItemClickListener
	{
		void onItemClick(View v, CircleImageView civ);
	}

	public interface OnItemSelectedListener
	{}

	public interface OnCenterClickListener
	{}

	public interface OnRotationFinishedListener
	{}

	public interface OnLongTapListener
	{
		void onLongTapListener(View v, CircleImageView civ);
	}

	public interface OnStartRotationListener
	{}

	public interface OnTapOutCircleListener
	{
		void onTapOutCircle();
	}
}
