/*
 * A pseudo-3D carousel of sound icons, with a group photo drawn in front of them. The outer
 * Carousel measures its inner CarouselView, which is always 500x190. It scales that view to fill
 * the width it is given through a static transformation matrix, and maps touches back by the
 * inverse scale before forwarding them. CarouselView gets its items from SoundManager once sounds
 * are ready. Each layout places up to five of them around an ellipse, using selectedIndex and a
 * fractional angle, and a GestureDetector turns drags, flings and taps into rotations.
 * SpinAnimator and SnapAnimator are Runnables posted on the view that call rotate frame by frame;
 * a fling ends in a snap, and a snap that leaves no rotation reports the selected sound to the
 * listener.
 */
package tv.tok.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.R;
import tv.tok.ads.AdLogger;
import tv.tok.conference.ConferenceManager;
import tv.tok.onboarding.ActionHighlighter;
import tv.tok.onboarding.ActionLogger;
import tv.tok.onboarding.OnboardingState;
import tv.tok.sound.SoundManager;
import tv.tok.sound.SoundManager.SoundInfo;
import tv.tok.sound.SoundManager.SoundsListener;
import tv.tok.sound.SoundPlayer;
import tv.tok.util.ResourceCompat;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

public class Carousel extends ViewGroup {

	private CarouselView 	carouselView;
	/**
	 * Ratio of the width given by the parent to the inner view's width. For example, a width of
	 * 1000 gives scale 2 and a height of 190*2 = 380. It is used for drawing and, inverted, for
	 * touches.
	 */
	private float			scale;
	
	private CarouselListener listener = null;
	
	/**
	 * onSoundSelected fires after sounds load and when a snap ends exactly aligned. onSoundTapped
	 * fires when the front item is tapped, and onTouchStarted fires from onInterceptTouchEvent.
	 */
	public static interface CarouselListener {
		public void onSoundSelected(SoundInfo sound);
		public void onSoundTapped(SoundInfo sound);
		public void onGroupPhotoTapped();
		public void onTouchStarted();
	}
	
	public Carousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp(context);
	}
	
	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}
	
	public Carousel(Context context) {
		super(context);
		setUp(context);
	}

	/**
	 * Static transformations make the framework ask getChildStaticTransformation for the scale
	 * matrix. Without turning off clipping, scaled content past the child's unscaled 500x190
	 * bounds would be cut.
	 */
	private void setUp(Context context) {
		setStaticTransformationsEnabled(true);
		setClipChildren(false);
		
		carouselView = new CarouselView(context);
		addView(carouselView);
	}
	
	public void setListener(CarouselListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The inner view ignores these specs and always reports 500x190, so the division below
		// never divides by zero.
		carouselView.measure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		scale = (float)width / (float)carouselView.getMeasuredWidth();
		setMeasuredDimension(width, Math.round((float)carouselView.getMeasuredHeight() * scale));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child is laid out at its unscaled size at the origin; the scale matrix then
		// stretches it over this view.
		int width = carouselView.getMeasuredWidth();
		int height = carouselView.getMeasuredHeight();
		carouselView.layout(0, 0, width, height);
	}

	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		t.getMatrix().setScale(scale, scale);
		return true;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// MotionEvent.transform changes the event in place. With scale 2, a touch at x=600 reaches
		// the inner view at x=300.
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(1.0f / scale, 1.0f / scale);
		event.transform(scaleMatrix);
		carouselView.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Tell the listener a touch started and handle every touch in this view.
		if(listener != null) listener.onTouchStarted();
		// Because every touch is intercepted, children never get events directly; onTouchEvent
		// here forwards them with the scale undone.
		return true;
	}
	
	public SoundInfo getCurrentSound() {
		return carouselView.getSelectedSound();
	}
	
	public void resume() { carouselView.resume(); }
	public void pause() { carouselView.pause(); }
	
	private class CarouselView extends ViewGroup implements SoundsListener, GestureDetector.OnGestureListener {
		/**
		 * selectedIndex is the item index of the front item. pressedIndex is the index found by
		 * onDown, or -1 when nothing was hit.
		 */
		private int selectedIndex = 0, pressedIndex = -1;
		/**
		 * Rotation in radians past the aligned position; rotate keeps it near the range -π/6 to
		 * π/6, since slots are π/3 apart.
		 */
		private float angle = 0;
		/**
		 * highlighted remembers whether onboarding wants the front item highlighted, so scrolls
		 * and snaps can restore it.
		 */
		private boolean scrolling = false, flinging = false, highlighted;
		private SnapAnimator snapper = new SnapAnimator();
		private SpinAnimator spinner = new SpinAnimator();
		private ActionHighlighter highlighter;
		
		private GestureDetector gestureDetector;
		private Bitmap background;
		private Paint paint;
		private RectF bounds;
		private ViewGroup groupPhoto;
		private CarouselItem[] items;
		
		private ColorFilter colorFilter;
		
		private Camera camera = new Camera();
		
		public CarouselView(Context context) {
			super(context);
			init(context);
		}
		
		private void init(Context context) {
			setStaticTransformationsEnabled(true);
			// Lets getChildDrawingOrder draw back items before front ones.
			setChildrenDrawingOrderEnabled(true);
			setClipChildren(false);
			
			gestureDetector = new GestureDetector(context, this);
			
			background = BitmapFactory.decodeResource(context.getResources(), R.drawable.toktv_bg_carousel);
			colorFilter = new PorterDuffColorFilter(ResourceCompat.getColorCompat(getContext(), R.color.toktv_carousel_item_fg), PorterDuff.Mode.MULTIPLY);
			// The group photo is inflated against this view for its layout params but not
			// attached; onLayout adds it again each pass.
			groupPhoto = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.toktv_view_carousel_groupphoto, this, false);
			highlighter = (ActionHighlighter) groupPhoto.findViewById(R.id.toktv_item_highlighter);
			
			items = new CarouselItem[0];
			
			bounds = new RectF();
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			
			highlighted = false;
		}
		
		private SoundInfo getSelectedSound() {
			if (items == null || items.length == 0)
				return null;
			return selectedIndex < 0 ? null : items[selectedIndex].getSound();
		}
		
		/**
		 * Wraps any index into range, negatives included. With 4 items, -2 % 4 = -2, plus 4 gives
		 * 2; 5 gives 1.
		 */
		private CarouselItem itemAt(int index) {
			if(items.length == 0) return null;
			int i = index % items.length;
			if(i < 0) i += items.length;
			return items[i];
		}
		
		private void setItemAlpha(CarouselItem item, float alpha) {
			item.setAlpha(alpha);
		}
		
		/**
		 * Spins one full turn, items.length steps of π/3, which brings the same item back to the
		 * front. With 6 items this takes 6*0.35 = 2.1 s.
		 */
		private void animateToSelected() {
			if(items.length > 0)
				snapper.animateBy(items.length);
		}
		
		private void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
			if(items.length > 0)
				items[selectedIndex].setHighlighted(highlighted);
		}
		
		private void setHighlightVisible(boolean visible) {
			if(visible) highlighter.start();
			else highlighter.stop();
		}
		
		/**
		 * Maps each item's top-left and bottom-right corners through the transform stored during
		 * the last draw and tests strict containment. Overlapping hits are sorted by compareTo,
		 * which puts larger depth first, and the first one is mapped back to its index in items.
		 * It returns -1 when nothing matches.
		 */
		private int hitTestItem(int x, int y) {
			List<CarouselItem> hits = new ArrayList<CarouselItem>();
			for(int i=0, len=getChildCount(); i<len; i++) {
				View v = getChildAt(i);
				if(!(v instanceof CarouselItem))
					continue;
				
				CarouselItem item = (CarouselItem) v;
				Matrix m = item.getTransform();
				
				float[] p = new float[3];
				p[0] = item.getLeft();
				p[1] = item.getTop();
				p[2] = 0;
				m.mapPoints(p);
				
				int l = (int)p[0];
				int t = (int)p[1];
				
				p[0] = item.getRight();
				p[1] = item.getBottom();
				p[2] = 0;
				m.mapPoints(p);
				
				int r = (int)p[0];
				int b = (int)p[1];
				
				if(l < x && r > x && t < y && b > y)
					hits.add(item);
			}
			
			Collections.sort(hits);
			if(hits.size() > 0) {
				View v = hits.get(0);
				for(int i=0; i<items.length; i++)
					if(v == items[i])
						return i;
			}
			
			return -1;
		}
		
		/**
		 * The argument is in radians. Crossing half a slot, π/6, wraps angle by π/3 and moves
		 * selectedIndex one step the other way. Example: 0.5 + 0.1 = 0.6 ≥ 0.5236, so angle
		 * becomes -0.447 and index 0 becomes the last index. Only one wrap happens per call.
		 */
		private void rotate(float degrees) {
			angle += degrees;
			
			if(angle >= (float)Math.PI / 6f) {
				angle -= (float)Math.PI / 3f;
				if(--selectedIndex < 0)
					selectedIndex = items.length - 1;
			}
			else if(angle <= -(float)Math.PI / 6f) {
				angle += (float)Math.PI / 3f;
				selectedIndex += 1;
				if(selectedIndex == items.length)
					selectedIndex = 0;
			}

			// Item positions are computed in onLayout, so a new layout is needed as well as a
			// redraw.
			this.invalidate();
			this.requestLayout();
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Sound updates only arrive while the view is attached.
			SoundManager.addListener(this);
		}
		
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			SoundManager.removeListener(this);
		}
		
		@Override
		public void onSoundsReady(SoundInfo[] sounds) {
			Context context = getContext();
			
			// All items are replaced. Old ones stay children until the next onLayout detaches
			// them, and angle is left as it was.
			items = new CarouselItem[sounds.length];
			for(int i=0; i<sounds.length; i++)
				items[i] = new CarouselItem(context, sounds[i]);
			
			selectedIndex = 0;
			
			if(listener != null && sounds.length > 0)
				listener.onSoundSelected(sounds[selectedIndex]);
			
			invalidate();
			requestLayout();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A fixed logical size; the outer Carousel does all the scaling to screen size.
			setMeasuredDimension(500, Math.round(190f));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int h = b - t;
			int w = r - l;
			
			// The child list is rebuilt on every layout. Children are added in the order front,
			// next, next+1, previous-1, previous, then the group photo.
			detachAllViewsFromParent();
			
			// Items are square, 15.5% of the width: 500*0.155 = 77.5, rounded to 78.
			int ivSize = Math.round(w	* 0.155f);
			
			int widthMs = MeasureSpec.makeMeasureSpec(Math.round(ivSize), MeasureSpec.EXACTLY);
			int heightMs = MeasureSpec.makeMeasureSpec(Math.round(ivSize), MeasureSpec.EXACTLY);
			
			for(int i=0; i<5; i++) {
				// i = 0, 1, 2 take selectedIndex, +1, +2, and i = 3, 4 take selectedIndex-2, -1.
				// With only 3 items, i = 3 lands on an item that is already added and is skipped.
				int index = i < 3 ? (selectedIndex + i) : (selectedIndex - (5-i));
				CarouselItem item = itemAt(index);
				if(item == null || item.getParent() == this)
					continue;

				addViewInLayout(item, -1, generateDefaultLayoutParams());
				item.setSelected(i == 0);
				item.measure(widthMs, heightMs);
				item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
				
				// six positions on the circle; position 3 (the back one) stays empty
				final int idx = i < 3 ? i : i + 1;
				
				float baseAngle = (float)Math.PI/3 * idx;
				float angle = baseAngle + this.angle;
				
				// The ellipse is 0.66*500 = 330 wide. For slot 1 at angle π/3, x = 165*0.866 +
				// (500-78)/2 ≈ 353.9 and depth = 165*0.5*0.75 ≈ 61.9. Depth runs from 0 at the
				// front to 247.5 at the back.
				float a = 0.66f * w, b2 = a;
				float x = a / 2f * (float)Math.sin(angle) + (w - item.getWidth()) / 2f;
				float depth = b2 / 2f * (1 - (float)Math.cos(angle)) * 0.75f;
				float y = -(h - item.getHeight()- depth * (float)Math.sin(Math.PI/7)) + h * .09f;

				
				item.setOffsetX(x);
				item.setOffsetY(y);
				item.setDepth(depth);
				
				// fade out the sounds in the corner
				if(i == 2 || i == 3) {
					float ht = 0.13962634f;
					// Since angle-baseAngle equals the field angle, alpha runs from 0 to 1 as the
					// field angle goes from -ht to +ht. At angle 0 both corner items get 0.5. Slot
					// 2 uses the inverse, so one corner item fades in as the other fades out.
					float alpha = ((angle-baseAngle)+ht)/(2*ht);
					if(alpha < 0) alpha = 0;
					else if(alpha > 1) alpha = 1;
					if(i != 3)
						alpha = 1 - alpha;
					
					setItemAlpha(item, alpha);
				}
				else
					setItemAlpha(item, 1);
			}
			
			// The group photo is always the last child, which getChildDrawingOrder relies on. It
			// uses the item size, centred horizontally, with its top at 5% of the height.
			addViewInLayout(groupPhoto, -1, generateDefaultLayoutParams());
			groupPhoto.measure(widthMs, heightMs);
			int l2 = Math.round((w - groupPhoto.getMeasuredWidth()) / 2);
			int t2 = Math.round(h * 0.05f);
			groupPhoto.layout(l2, t2, l2 + groupPhoto.getMeasuredWidth(), t2 + groupPhoto.getMeasuredHeight());
			
			bounds.left = 0;
			bounds.top = 0;
			bounds.right = w;
			bounds.bottom = h;
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			// The background is stretched over bounds before the children. Any Throwable while
			// drawing is printed and swallowed instead of propagating.
			try {
				canvas.drawBitmap(background, null, bounds, paint);
				super.dispatchDraw(canvas);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		
		@Override
		protected int getChildDrawingOrder(int childCount, int i) {
			// With six children, steps 0 to 3 pick children 3, 2, 4 and 1 (slots 4, 2, 5, 1). Step
			// 4 falls through to child 0, the front item, and step 5 is the photo.
			if(i == childCount - 1)
				return childCount - 1; // groupPhoto
			
			// items at the back first, the front item last
			switch(i) {
			case 0: return childCount > 2 ? childCount - 3 : 0;
			case 1: return childCount > 3 ? childCount - 4 : 1;
			case 2: return childCount - 2;
			case 3: return childCount - 5;
			}
			return 0;
		}
		
		@Override
		protected boolean getChildStaticTransformation(View child, Transformation t) {
			// Only items get a camera transform; the group photo draws untransformed.
			if(!(child instanceof CarouselItem)) return false;
			CarouselItem cai = (CarouselItem)child;
			t.clear();
			t.setTransformationType(Transformation.TYPE_MATRIX);		
			float centerX = getWidth() / 2.0f;
			float centerY = getHeight() / 2.0f;

			camera.save();
			Matrix matrix = t.getMatrix();
			camera.translate(cai.getOffsetX(), cai.getOffsetY(), cai.getDepth());
			camera.getMatrix(matrix);
			// Pre- and post-translation by the view centre make the camera's projection centred on
			// the view instead of its corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
			float[] values = new float[9];
			matrix.getValues(values);
			camera.restore();
			
			// The matrix values are stored so hitTestItem tests against the same geometry that was
			// drawn; they update only when the item is drawn.
			cai.setTransformValues(values);
			return true;
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean ret = gestureDetector.onTouchEvent(event);
			
			int action = event.getAction();
			if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				if(scrolling) {
					scrolling = false;
					
					// onFling runs inside the detector call above, so a fling has already set
					// flinging. In that case the spinner will snap by itself; otherwise the drag
					// is snapped to the nearest slot by undoing the leftover angle.
					if(!flinging)
						snapper.animateToIndex(selectedIndex);
					else if(items.length > 0)
						items[selectedIndex].setHighlighted(highlighted);
				}
			}
			
			return ret;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			pressedIndex = hitTestItem((int)e.getX(), (int)e.getY());
			if(pressedIndex != -1 && pressedIndex == selectedIndex) {
				CarouselItem ci = items[pressedIndex];
				ci.setPressed(true);
			}
			return true;
		}
	
		@Override
		public void onShowPress(MotionEvent e) {
			// Nothing
		}
	
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (pressedIndex > -1) {
				if(pressedIndex == selectedIndex) {
					items[pressedIndex].setPressed(false);
					SoundInfo sound = items[pressedIndex].getSound();
					Context context = getContext();
					if (ConferenceManager.isInConference()) {
						// The first argument depends on whether a conference is active.
						SoundPlayer.playRemote(context, 3, sound.key);
					} else {
						int initialVolume = SoundPlayer.getStreamVolume(context, 2);
						// The toast only warns; the sound still plays at zero volume.
						if (initialVolume <= 0) {
							Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
						}
						SoundPlayer.playRemote(context, 2, sound.key);
					}
					ActionLogger.logAction(getContext(), ActionLogger.Type.CAROUSEL_SOUND_PLAY);
					if (sound.enabled) {
						AdLogger.log(getContext(), LogAdvertisingEvent.SOUND_PLAY, sound.key);
					}
					
					OnboardingState state = OnboardingState.getInstance();
					state.markSoundActionDone();
					setHighlighted(false);

					if (listener != null) listener.onSoundTapped(sound);
				}
				else {
					snapper.animateToIndex(pressedIndex);
				}
				
				pressedIndex = 0;
				return true;
			}
			else {
				float x = e.getX();
				float y = e.getY();
				// getX/getY include any translation; the photo has no static transform, so this
				// box matches where it is drawn.
				float minx = groupPhoto.getX();
				float maxx = minx + groupPhoto.getWidth();
				float miny = groupPhoto.getY();
				float maxy = miny + groupPhoto.getHeight();
				
				if(x >= minx && x <= maxx && y >= miny && y <= maxy) {
					if (listener != null) listener.onGroupPhotoTapped();
					return true;
				}
			}
			
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrolling = true;
			if(items.length > 0)
				items[selectedIndex].setHighlighted(false);
			// Asks the ancestors of the inner view not to take over the drag once it has started.
			getParent().requestDisallowInterceptTouchEvent(true);
			
			float adjust = 0.66f * (float)getWidth();
			// This simplifies to -distanceX/(adjust/2), so 165 px of drag turns one radian.
			// Dragging left 55 px gives -0.333 rad, which crosses -π/6 and brings the next item to
			// the front.
			float angleAdjust = -2 * (float)Math.PI * distanceX / (adjust * (float)Math.PI);
			rotate(angleAdjust);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Nothing
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			flinging = true;
			// Converts px/s into rad/s on a 165 px radius; 1000 px/s becomes about 6.06 rad/s.
			spinner.fling(velocityX / (0.66f * getWidth() / 2));
			return false;
		}
		
		public void resume() {
			// Onboarding may ask for one full demo spin, a highlight on the front item and a
			// highlight on the group photo.
			OnboardingState state = OnboardingState.getInstance();
			if (state.shouldShowSoundPrompt()) {
				animateToSelected();
				state.markSoundPromptShown();
			}
			setHighlighted(state.shouldShowSoundAction());
			setHighlightVisible(state.shouldShowGroupPhotoAction());
		}
		
		public void pause() {
			// Clearing the flag keeps later snaps from restoring the highlight until resume.
			setHighlighted(false);
			setHighlightVisible(false);
		}
		
		/**
		 * Offsets and depth are written by onLayout; transform is written when the item is drawn.
		 */
		private class CarouselItem extends FrameLayout implements Comparable<CarouselItem> {
			private SoundInfo sound;
			private float
				offsetX, offsetY, depth;
			private Matrix transform = new Matrix();
			private ActionHighlighter highlighter;
			
			@SuppressLint("InflateParams")
			public CarouselItem(Context context, SoundInfo sound) {
				super(context);
				setSound(sound);

				setClipChildren(false);

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				assert inflater != null;
				View view       = inflater.inflate(R.layout.toktv_view_carousel_sounditem, null);
				highlighter     = (ActionHighlighter) view.findViewById(R.id.toktv_item_highlighter);
				ImageView image = (ImageView) view.findViewById(R.id.toktv_icon);
				image.setImageURI(Uri.fromFile(sound.file));
				// The same multiply tint is shared by every item.
				image.setColorFilter(colorFilter);
				addView(view);
			}
			
			public SoundInfo getSound() { return sound; }
			public void setSound(SoundInfo sound) { this.sound = sound; }
			
			public float getOffsetX() { return offsetX; }
			public void setOffsetX(float x) { offsetX = x; }
			public float getOffsetY() { return offsetY; }
			public void setOffsetY(float y) { offsetY = y; }
			public float getDepth() { return depth; }
			public void setDepth(float d) { depth = d; }
			
			public Matrix getTransform() { return transform; }
			public void setTransformValues(float[] values) { transform.setValues(values); }
			
			public void setHighlighted(boolean highlighted) {
				if(highlighted) highlighter.start();
				else highlighter.stop();
			}
			
			@Override
			public int compareTo(@NonNull CarouselItem other) {
				// Larger depth sorts first. The int cast truncates, so depths less than 1 apart
				// compare equal.
				return (int) (other.depth - depth);
			}
		}
		
		/**
		 * Rotates by target radians over duration seconds with accelerate-decelerate easing. Each
		 * frame applies only the increment, so rotate's wrapping keeps selectedIndex in step.
		 */
		private class SnapAnimator implements Runnable {
			private long startTime;
			private float duration, target, progress;
			private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
			
			private void animateToIndex(int index) {
				removeCallbacks(this);
				
				// angle2 is the direct rotation and angle1 goes the other way round a full ring of
				// items.length steps. Both are negated and corrected for the current angle, and
				// the shorter one is chosen. Example: 6 items, selected 0, index 5, angle 0:
				// angle2 = -5π/3 and angle1 = π/3, so it moves one step.
				float angle2 = (float)Math.PI/3 * (index - selectedIndex);					
				float angle1;

				if (angle2 >= 0) {
					angle1 = angle2 - (float) Math.PI / 3 * CarouselView.this.items.length;
				} else {
					angle1 = angle2 + (float) Math.PI / 3 * CarouselView.this.items.length;
				}

				angle1 = -(angle1 + ((angle1 >= 0) ? CarouselView.this.angle : -CarouselView.this.angle));
				angle2 = -(angle2 + ((angle2 >= 0) ? CarouselView.this.angle : -CarouselView.this.angle));
				
				float angle = Math.abs(angle2) < Math.abs(angle1) ? angle2 : angle1;
				// Only an exactly zero remaining rotation ends the chain and reports the
				// selection.
				if(angle == 0) {
					if(CarouselView.this.items.length > 0) {
						CarouselView.this.items[selectedIndex].setHighlighted(CarouselView.this.highlighted);

						if (listener != null) {
							listener.onSoundSelected(CarouselView.this.items[selectedIndex].getSound());
						}
					}	
					return;
				}
				
				progress = 0;
				target = angle;
				duration = .35f;
				startTime = SystemClock.elapsedRealtime();
						
				// removeCallbacks above cancels only this animator's pending frame, not the
				// spinner's.
				post(this);
			}
			
			private void animateBy(int delta) {
				removeCallbacks(this);
				
				float angle = (float)Math.PI/3 * delta;
				
				if(angle == 0) {
					return;
				}
				
				progress = 0;
				target = angle;
				// A zero or negative duration makes run jump straight to t = 1.
				duration = delta * .35f;
				startTime = SystemClock.elapsedRealtime();
						
				post(this);
			}
			
			@Override
			public void run() {
				if(CarouselView.this.items.length > 0)
					CarouselView.this.items[selectedIndex].setHighlighted(false);
				
				boolean done;
				float t;
				if(duration > 0) {
					t = (float)(SystemClock.elapsedRealtime() - startTime) / 1000 / duration;
					if(t < 0)
						t = 0;
					else if(t > 1)
						t = 1;
				}
				else
					t = 1;
				done = t >= 1;
				
				float angle = target * interpolator.getInterpolation(t);
				float delta = angle - progress;
				progress += delta;
				rotate(delta);
				
				invalidate();
				requestLayout();
					
					
				if(!done) {
					post(this);
				}
				else
					animateToIndex(CarouselView.this.selectedIndex);
			}
		}
		
		/**
		 * Fling speed is clamped to 3..10 rad/s and decays as v·t - 2.5·t² until the speed v - 5t
		 * reaches 3, at duration = (v-3)/5. The spin then continues at a constant 3 rad/s to the
		 * next slot in the direction of travel, and ends with a snap.
		 */
		private class SpinAnimator implements Runnable {
			private long startTime;
			private float velocity, endOffset, duration, direction, lastAngle, targetAngle;
			private boolean settled;
			
			private void fling(float velocity) {
				removeCallbacks(this);
				
				direction = velocity < 0 ? -1 : 1;
				
				this.velocity = Math.abs(velocity);
				if(this.velocity > 10) this.velocity = 10;
				else if(this.velocity < 3) this.velocity = 3;
				
				final float drag = 2.5f;
				startTime = SystemClock.elapsedRealtime();
				duration = (3 - this.velocity) / -(2 * drag);
				// For v = 6.06: duration ≈ 0.612 s and endOffset ≈ 3.709 - 0.936 = 2.773 rad. With
				// v ≤ 3, both are 0 and the spin goes straight to settling.
				endOffset = 0
					+ this.velocity * duration
					- drag * duration * duration
					;
				
				settled = false;
				lastAngle = 0;
				
				post(this);
			}

			@Override
			public void run() {
				if(CarouselView.this.items.length > 0)
					CarouselView.this.items[selectedIndex].setHighlighted(false);
				
				final float acc = 3f;
				
				float t = (float)(SystemClock.elapsedRealtime() - startTime) / 1000;
				if(t < duration) {
					float angle = velocity * t - 2.5f * t * t;
					float delta = angle - lastAngle;
					rotate(direction * delta);
					// lastAngle is the distance applied so far as a magnitude; direction sets the
					// sign of each step.
					lastAngle = angle;
					post(this);
				}
				else {
					if(!settled) {
						float tl;
						// tl is the distance from the current angle to the next aligned position
						// in the direction of travel, so that rotate's wrap lands on a slot.
						if(direction > 0) {
							if(CarouselView.this.angle >= 0)
								tl = (float)Math.PI / 3 - CarouselView.this.angle;
							else
								tl = -CarouselView.this.angle;
						}
						else {
							if(CarouselView.this.angle >= 0)
								tl = CarouselView.this.angle;
							else
								tl = CarouselView.this.angle + (float)Math.PI / 3;
						}
						
						targetAngle = tl + endOffset;
						settled = true;
					}
					
					float angle = endOffset + (t - duration) * acc;
					if(angle < targetAngle) {
						float delta = angle - lastAngle;
						rotate(direction * delta);
						lastAngle = angle;
						
						post(this);
					}
					else {
						float delta = targetAngle - lastAngle;
						rotate(direction * delta);
						// Zeroes angle exactly, so the following snap finds nothing left to rotate
						// and reports the selection.
						rotate(-CarouselView.this.angle);
						
						flinging = false;
						snapper.animateToIndex(selectedIndex);
					}
				}
			}
		}
	}
}// end class Carousel
