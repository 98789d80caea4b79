package de.brilaro.lib.view.helper;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.view.animation.RotateAnimation;

import java.util.ArrayList;

/**
 * Use this class to animate the rearrangement of any view group. This class saves every RC for views which are hard to calculate
 * for complex layouts in portrait and landscape mode (or on any change to the physical size) and to animate the below mentioned
 * use cases:
 * <ul>
 * <li>The physical size of a device has changed</li>
 * <li>Any other change, observable by {@link View#onLayout(boolean, int, int, int, int)}</li>
 * </ul>
 * Forward the parent's layout calls to {@link #ext_onLayout(boolean, int, int, int, int)}, its draw calls to
 * {@link #ext_draw(Canvas)} and device rotations to {@link #ext_onDeviceRotated(int, int, int)}.
 */

@Deprecated
public class DynamicLayoutExtender
{
	/**
	 * Duration in milliseconds of both the rotation and the reorganization animations.
	 */
	public static final long						LAYOUT_ANIMATION_LENGTH	= 700;
	private boolean									_layoutCalled;
	private boolean									_doLayoutRotation;
	private boolean									_doLayoutReorganization;
	private boolean									_layoutFinished;
	private int										_lastRotationDegree;
	private ArrayList<Viewinfo>	_infos									= new ArrayList<DynamicLayoutExtender.Viewinfo>();
	private Animation.AnimationListener				_dispatchedAnimationlistener;
	private final ViewGroup							_parent;
	private final Interpolator						_interpolatorDeviceRotation = new LinearInterpolator();
	private final Interpolator						_interpolatorRelayout	= new OvershootInterpolator();
	/**
	 * Not used for alpha: its interpolated "alpha" value is reused as a generic tweening value
	 * between two numbers for sizes and positions in ext_draw.
	 */
	private AlphaAnimation							_sizeAnimation;
	private Transformation							_sizeTransformation;

	public DynamicLayoutExtender(ViewGroup parent)
	{
		_parent = parent;
		// The parent must draw, otherwise ext_draw would never be reached through the parent's
		// draw calls.
		_parent.setWillNotDraw(false);

		_sizeAnimation = new AlphaAnimation(0, 0);
		_sizeAnimation.setDuration(LAYOUT_ANIMATION_LENGTH);
		_sizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		_sizeAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				if (_dispatchedAnimationlistener != null)
				{
					_dispatchedAnimationlistener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// finally set the flag
				_doLayoutRotation = false;
				_doLayoutReorganization = false;

				if (_dispatchedAnimationlistener != null)
				{
					_dispatchedAnimationlistener.onAnimationEnd(animation);
				}
			}
		});

		_sizeTransformation = new Transformation();

		// force currentTime != 0
		_sizeAnimation.setStartTime(0);
		_sizeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _sizeTransformation);

	}

	public void setDispatchedAnimationListener(Animation.AnimationListener listener)
	{
		_dispatchedAnimationlistener = listener;
	}

	/**
	 * Checks if the infos array fits the count of attached views. If not, then we construct a new infos array.
	 */
	private void prepareInfoBuffer()
	{
		int s = _parent.getChildCount();
		if (s != _infos.size())
		{
			_infos.clear();
			for (int i = 0 ; i < s; i++)
			{
				Viewinfo vi = new Viewinfo();
				_infos.add(vi);
			}
		}
	}

	/**
	 * Saves the current values of all views as "new" properties.
	 */
	private void readCurrentAsNewValues()
	{
		prepareInfoBuffer();
		int s = _parent.getChildCount();
		for (int i = 0 ; i < s; i++)
		{
			View v = _parent.getChildAt(i);
			Viewinfo vi = _infos.get(i);

			vi.newHeight = v.getMeasuredHeight();
			vi.newWidth = v.getMeasuredWidth();
			vi.newLeft = v.getLeft();
			vi.newTop = v.getTop();
		}
	}

	/**
	 * Saves the current values of all views as "old" properties.
	 */
	private void readCurrentAsOldValues()
	{
		prepareInfoBuffer();
		int s = _parent.getChildCount();
		for (int i = 0 ; i < s; i++)
		{
			View v = _parent.getChildAt(i);
			Viewinfo vi = _infos.get(i);

			// Gone views record zero sizes, so oldValuesEmpty is true for them and they are
			// skipped while animating.
			if (v.getVisibility() == View.GONE)
			{
				vi.oldHeight = 0;
				vi.oldWidth = 0;
				vi.oldLeft = 0;
				vi.oldTop = 0;
				vi.wasGone = true;
				Log.d(getClass(), "readCurrentAsOldValues, but view is gone " + v);
			}
			else
			{
				// A view that just became visible after being gone starts from zero size at the
				// origin instead of its measured values.
				if (vi.wasGone)
				{
					vi.oldHeight = 0;
					vi.oldWidth = 0;
					vi.oldLeft = 0;
					vi.oldTop = 0;
					vi.wasGone = false;
				}
				else
				{
					vi.oldHeight = v.getMeasuredHeight();
					vi.oldWidth = v.getMeasuredWidth();
					vi.oldLeft = v.getLeft();
					vi.oldTop = v.getTop();
					vi.wasGone = false;
				}

			}
		}
	}

	/**
	 * The projected values will have the old coordinates as default.
	 */
	private void copyCurrentOldToProjectedValues()
	{
		prepareInfoBuffer();
		int s = _parent.getChildCount();
		for (int i = 0 ; i < s; i++)
		{
			@SuppressWarnings("unused")
			View v = _parent.getChildAt(i);
			Viewinfo vi = _infos.get(i);

			vi.projectedLeft = vi.oldLeft;
			vi.projectedTop = vi.oldTop;
		}
	}

	/**
	 * Calculate the projected ccordinates for all old coordinates. This will now only consider the remapping
	 * of views by a rotation of the device.
	 * 
	 * @param degree
	 *          the rotation in degree of the device sensor; only its sign decides the direction of the rotation.
	 */
	private void calculateProjection(float degree, float newWidth, float newHeight)
	{
		if (_doLayoutRotation)
		{
			Matrix m = new Matrix();
			float[] oldLayoutPositions = new float[2];
			int s = _parent.getChildCount();
			for (int i = 0 ; i < s; i++)
			{
				View v = _parent.getChildAt(i);
				if (v.getVisibility() != View.GONE)
				{
					Viewinfo vi = _infos.get(i);

					// Views without old values, or that were gone, keep the projection copied from
					// their old coordinates.
					if (!vi.oldValuesEmpty() && !vi.wasGone)
					{

						m.reset();
						if (degree > 0)
						{
							m.setRotate(-90, 0, 0);
							m.postTranslate(0, newHeight);
						}
						else
						{
							m.setRotate(90, 0, 0);
							m.postTranslate(newWidth, 0);
						}

						oldLayoutPositions[0] = vi.oldLeft;
						oldLayoutPositions[1] = vi.oldTop;

						m.mapPoints(oldLayoutPositions);

						vi.projectedLeft = oldLayoutPositions[0];
						vi.projectedTop = oldLayoutPositions[1];
					}
				}
			}
		}
	}

	/**
	 * During a reorganization, the positions after layout become the animation targets, and the
	 * start positions are the old ones without projection.
	 */
	public void ext_onLayout(boolean changed, int l, int t, int r, int b)
	{
		_layoutCalled = true;
		if (_doLayoutReorganization)
		{
			readCurrentAsNewValues();
			copyCurrentOldToProjectedValues();
		}

	}

	@SuppressWarnings("unused")
	private void printPos()
	{
		int s = _parent.getChildCount();
		Log.d(getClass(), "has childs: " + s);
		for (int i = 0 ; i < s; i++)
		{
			View v = _parent.getChildAt(i);
			Log.d(getClass(), _infos.get(i).toString());
		}
	}

	/**
	 * True also when there are no entries at all.
	 */
	private boolean areOldValuesEmpty()
	{
		int s = _infos.size();
		for (int i = 0 ; i < s; i++)
		{
			if (!_infos.get(i).oldValuesEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts an animated reorganization of the child views if a layout has been requested for the parent.
	 */
	public void ext_reorganizeLayout()
	{
		if (_parent.isLayoutRequested())
		{
			Log.d(getClass(), "reorganization requested");
			readCurrentAsOldValues();

			// Views that have never been laid out have zero size, so animating from them is
			// skipped.
			if (areOldValuesEmpty())
			{
				Log.d(getClass(),
						"reorganization requested but the views are looking like they have not been layouted yet, thus cancelling this request");
			}
			else
			{
				// Children stay unclickable until the animation is finished and ext_draw resets
				// the state.
				setClickable(false);

				_doLayoutReorganization = true;
				_layoutFinished = false;
				_sizeAnimation.setInterpolator(_interpolatorRelayout);
				_sizeAnimation.start();
			}
		}
	}

	/**
	 * The device has been changed physically, so handle this as a configuration change. The old layout is measured
	 * with swapped width and height, then the new layout is measured and the child views are animated between both.
	 * 
	 * @param fromDegree
	 *          the rotation in degree of the device sensor
	 */
	public void ext_onDeviceRotated(int fromDegree, int newWidth, int newHeight)
	{
		_doLayoutRotation = true;
		_lastRotationDegree = fromDegree;

		Log.d(getClass(), "deviceRotation requested");


		// change the size requirement
		int oldWidth = newHeight;
		int oldHeight = newWidth;

		_parent.forceLayout();
		_parent.measure(View.MeasureSpec.makeMeasureSpec(oldWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(oldHeight, View.MeasureSpec.EXACTLY));
		_parent.layout(0, 0, oldWidth, oldHeight);

		readCurrentAsOldValues();

		// now its time for the projections:
		// calculate the new size of the parent view
		_parent.forceLayout();
		_parent.measure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
		_parent.layout(0, 0, newWidth, newHeight);

		readCurrentAsNewValues();
		calculateProjection((float) fromDegree, newWidth, newHeight);

		int s = _parent.getChildCount();
		for (int i = 0 ; i < s; i++)
		{
			View v = _parent.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE)
			{
				RotateAnimation rotation = new RotateAnimation(0, 0);
				rotation.setDuration(LAYOUT_ANIMATION_LENGTH);
				// Each visible child rotates from -fromDegree back to 0 over the animation length.
				rotation.set(-fromDegree, 0, 0, 0);
				v.startAnimation(rotation);
			}
		}

		_sizeAnimation.setInterpolator(_interpolatorDeviceRotation);
		_sizeAnimation.start();

	}

	private void setClickable(boolean b)
	{
		int s = _parent.getChildCount();
		for (int i = 0 ; i < s; i++)
		{
			View v = _parent.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE)
			{
				v.setClickable(b);
			}
		}
	}

	public boolean isAnimating()
	{
		return !_sizeAnimation.hasEnded();
	}

	public void ext_draw(android.graphics.Canvas canvas)
	{
		if (_doLayoutRotation || _doLayoutReorganization)
		{
			if (!_sizeAnimation.hasEnded())
			{

				// all views should be in new and old position, so iterate over all views
				// and move them
				int s = _parent.getChildCount();
				// if the number of child views has changed meanwhile
				// --> abort
				if (s != _infos.size())
				{
					_layoutFinished = true;
					_doLayoutReorganization = false;
					_doLayoutRotation = false;
					setClickable(true);
				}
				else
				{
					int missed = 0;

					for (int i = 0 ; i < s; i++)
					{
						View v = _parent.getChildAt(i);
						if (v.getVisibility() != View.VISIBLE)
						{
							missed++;
						}
						else
						{
							Viewinfo vi = _infos.get(i);

							if (vi.oldValuesEmpty())
							{
								missed++;
							}
							else
							{
								if (vi.wasGone)
								{
									System.out.println("this view was gone, no need to interpolate it " + v);
									missed++;
								}
								else
								{
									int w;
									int h;
									int x;
									int y;

									// The same animation object is retargeted four times per frame
									// at the same clock time, so width, height, x and y share one
									// interpolation progress.
									_sizeAnimation.set(vi.oldWidth, vi.newWidth);
									_sizeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _sizeTransformation);
									w = (int) _sizeTransformation.getAlpha();

									_sizeAnimation.set(vi.oldHeight, vi.newHeight);
									_sizeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _sizeTransformation);
									h = (int) _sizeTransformation.getAlpha();

									_sizeAnimation.set(vi.projectedLeft, vi.newLeft);
									_sizeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _sizeTransformation);
									x = (int) _sizeTransformation.getAlpha();

									_sizeAnimation.set(vi.projectedTop, vi.newTop);
									_sizeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _sizeTransformation);
									y = (int) _sizeTransformation.getAlpha();

									// Calling layout directly on the child overrides the parent's
									// layout for this frame.
									v.layout(x, y, x + w, y + h);
								}
							}
						}
					}
					// When no child was moved, the animation is still advanced so it can reach its
					// end and fire onAnimationEnd; otherwise invalidating requests the next frame.
					if (missed == s)
					{
						_sizeAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), _sizeTransformation);
					}
					else
					{
						_parent.invalidate();
					}

				}

			}
		}
		else
		{
			// Runs once after the animation flags are cleared, restoring clickability.
			if (!_layoutFinished)
			{
				_layoutFinished = true;
				setClickable(true);
			}
		}
	}

	class Viewinfo
	{
		public float	newWidth;
		public float	oldWidth;
		public float	newHeight;
		public float	oldHeight;

		public float	newLeft;
		public float	oldLeft;
		public float	newTop;
		public float	oldTop;

		public float	projectedLeft;

		public float	projectedTop;

		public boolean wasGone;

		/**
		 * Only width and height are tested; a zero-sized view at any position counts as empty.
		 */
		public boolean oldValuesEmpty()
		{
			return oldWidth == 0 && oldHeight == 0;
		}

		@Override
		public String toString()
		{
			return "Viewinfo [newLeft=" + newLeft + ", oldLeft=" + oldLeft + "\n, newTop=" + newTop + ", oldTop=" + oldTop + "\n, newWidth="
					+ newWidth + ", oldWidth=" + oldWidth + "\n, newHeight=" + newHeight + ", oldHeight=" + oldHeight + "\n, projectedLeft="
					+ projectedLeft + ", projectedTop=" + projectedTop + "]";
		}

	}

}
