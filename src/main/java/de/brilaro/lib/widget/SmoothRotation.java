/*
 * Animates a set of child views from one layout position to another while they rotate, for an
 * orientation change of their parent. addView gives each view a LayoutAnimation and a
 * RotateAnimation with matching timing and stores them in a growable array. startRotAnimation maps
 * each view's last animated position into the new orientation and starts both animations. The
 * owner then calls layout repeatedly: it advances each layout animation, passes the animated size
 * to the listener, lays the view out, and reports whether any animation still needs frames. Only
 * views that are attached and VISIBLE are animated or laid out.
 */
package de.brilaro.lib.widget;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import de.brilaro.lib.utils.DisplayUtil;
import de.brilaro.lib.utils.math.MathUtils;
import de.brilaro.lib.view.animation.LayoutAnimation;
import de.brilaro.lib.view.animation.RotateAnimation;

public class SmoothRotation
{
    /**
     * Size of the array the constructor allocates; addInArray grows it by ARRAY_CAPACITY_INCREMENT
     * when it is full, so adding a 13th view turns 12 slots into 24.
     */
    private static final int ARRAY_INITIAL_CAPACITY   = 12;

    private static final int ARRAY_CAPACITY_INCREMENT = 12;

    /**
     * Per-view record that pairs the view with its layout animation and its rotation, which share
     * duration, interpolator and start offset.
     */
    private class RotView
    {
        View View;

        LayoutAnimation Layout;

        RotateAnimation Rotation;
    }

    /**
     * Callback that layout invokes for each visible view with the animated width and height,
     * before the view is placed.
     */
    public interface SmoothRotationListener
    {
        public void SR_measureView( View v, int width, int height );
    }

    private SmoothRotationListener m_listener;

    public SmoothRotation( SmoothRotationListener listener )
    {
        // layout calls the listener for every visible view with no null check, so a null listener
        // is refused here.
        if ( listener == null )
            throw new IllegalStateException( "Listener can't be null" );

        m_listener = listener;

        m_rotViews = new RotView[ARRAY_INITIAL_CAPACITY];
    }

    /**
     * Set only by initIfNeeded, so its pass over the views runs once per instance.
     */
    private boolean   m_initialized   = false;

    private RotView[] m_rotViews      = null;

    /**
     * Number of used slots at the front of m_rotViews; the slots after them are null.
     */
    private int       m_rotViewsCount = 0;

    public void addView( View v )
    {
        addView( v, true, true );
    }

    /**
     * Scans the whole array, not just the used part, and skips null slots; views are compared by
     * identity.
     */
    private boolean hasView( View v )
    {
        RotView children[] = m_rotViews;
        for ( int i = 0; i < children.length; i++ )
        {
            RotView rv = children[i];
            if ( rv != null )
                if ( rv.View == v )
                {
                    return true;
                }
        }

        return false;
    }

    /**
     * A view that is already registered is ignored, so a second call neither adds a record nor
     * resets its animations. With random, the layout duration is 500 plus
     * MathUtils.nextRandomInt(500) ms, and the optional delay is another value from that call;
     * otherwise both are 750 ms.
     */
    public void addView( View v, boolean delay, boolean random )
    {
        if ( hasView( v ) )
            return;

        RotView newRotView = new RotView();
        newRotView.View = v;

        // The layout animation starts from the view's current bounds, so a view added before it is
        // laid out gets whatever bounds it has now; initIfNeeded and updateCurrentRotViews later
        // pass newer bounds to it.
        LayoutAnimation animLayout = new LayoutAnimation( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
        animLayout.setInterpolator( new AccelerateDecelerateInterpolator() );

        // anim length
        if ( random )
        {
            animLayout.setDuration( 500 + MathUtils.nextRandomInt( 500 ) );

            if ( delay )
                animLayout.setStartOffset( MathUtils.nextRandomInt( 500 ) );
        }
        else
        {
            animLayout.setDuration( 750 );

            if ( delay )
                animLayout.setStartOffset( 750 );
        }

        newRotView.Layout = animLayout;

        // startRotAnimation replaces the angles set here. Fill-after keeps the final rotation
        // applied once the animation ends, and copying the timing from the layout animation makes
        // the two run in step.
        RotateAnimation animRotate = new RotateAnimation( 0, 0 );
        animRotate.setFillAfter( true );
        animRotate.setDuration( animLayout.getDuration() );
        animRotate.setInterpolator( animLayout.getInterpolator() );
        animRotate.setStartOffset( animLayout.getStartOffset() );

        newRotView.Rotation = animRotate;

        // Always appends at the end, so only the index == count branch of addInArray is reached
        // from here.
        addInArray( newRotView, m_rotViewsCount );
    }

    /**
     * Passes every registered view's current bounds to setFromAsTo on its layout animation, but
     * only on the first call; later calls do nothing. updateCurrentRotViews does the same refresh
     * without this guard.
     */
    public void initIfNeeded()
    {
        if ( !m_initialized )
        {
            RotView rv = null;
            View v = null;

            for ( int i = 0; i < m_rotViewsCount; i++ )
            {
                rv = m_rotViews[i];
                v = rv.View;

                rv.Layout.setFromAsTo( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
            }
            m_initialized = true;
        }
    }

    /**
     * Inserts child at index and shifts later entries one slot up; index may equal the count to
     * append, and anything above the count throws. When the array is full, a new one 12 slots
     * bigger is made and entries are copied around the gap, so m_rotViews can be a different array
     * afterwards.
     */
    private void addInArray( RotView child, int index )
    {
        RotView[] children = m_rotViews;
        int count = m_rotViewsCount;
        int size = children.length;

        if ( index == count )
        {
            if ( size == count )
            {
                m_rotViews = new RotView[size + ARRAY_CAPACITY_INCREMENT];
                System.arraycopy( children, 0, m_rotViews, 0, size );
                children = m_rotViews;
            }
            children[m_rotViewsCount++] = child;
        }
        // this index is in the interval 0..count-1
        else if ( index < count )
        {
            if ( size == count )
            {
                m_rotViews = new RotView[size + ARRAY_CAPACITY_INCREMENT];
                System.arraycopy( children, 0, m_rotViews, 0, index );
                System.arraycopy( children, index, m_rotViews, index + 1, count - index );
                children = m_rotViews;
            }
            else
            {
                System.arraycopy( children, index, children, index + 1, count - index );
            }

            children[index] = child;
            m_rotViewsCount++;
        }
        else
        {
            throw new IndexOutOfBoundsException( "index=" + index + " count=" + count );
        }
    }

    /**
     * Removes one entry and shifts later ones down. Example: with 4 entries and index 1, entries 2
     * and 3 move to slots 1 and 2, slot 3 is nulled, and 3 entries remain. Nulling the trailing
     * slot leaves no reference to the removed record in the array.
     */
    private void removeFromArray( int index )
    {
        RotView[] children = m_rotViews;
        int count = m_rotViewsCount;

        if ( index == count - 1 )
        {
            // Case of explicitly removing the last child
            children[--m_rotViewsCount] = null;
        }
        else if ( index >= 0 && index < count )
        {
            System.arraycopy( children, index + 1, children, index, count - index - 1 );
            children[--m_rotViewsCount] = null;
        }
        else
        {
            // Throw an IndexOutOfBoundsException.
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Only the first matching record is removed; an unregistered view leaves the array unchanged.
     */
    public void removeView( View view )
    {
        RotView[] children = m_rotViews;
        View child;
        for ( int i = 0; i < children.length; i++ )
        {
            RotView rv = children[i];
            if ( rv != null )
            {
                child = rv.View;
                if ( child == view )
                {
                    removeFromArray( i );
                    return;
                }
            }
        }
    }

    /**
     * Removes up to count entries starting at start, clamped to the used range. Example: with 5
     * entries, start 1 and count 2 give end 3; entries 3 and 4 move to slots 1 and 2, slots 3 and
     * 4 are nulled, and the count becomes 3. A range that ends at the last entry only nulls its
     * slots.
     */
    private void removeFromArray( int start, int count )
    {
        RotView[] children = m_rotViews;
        int childrenCount = m_rotViewsCount;

        start = Math.max( 0, start );
        int end = Math.min( childrenCount, start + count );

        if ( start == end )
            return;

        if ( end == childrenCount )
        {
            for ( int i = start; i < end; i++ )
                children[i] = null;
        }
        else
        {
            System.arraycopy( children, end, children, start, childrenCount - end );

            // Null out the part of the array that is "after" the modified way
            for ( int i = childrenCount - ( end - start ); i < childrenCount; i++ )
            {
                children[i] = null;
            }
        }

        m_rotViewsCount -= ( end - start );
    }

    /**
     * Nulls the used slots and resets the count but keeps the array at its current capacity.
     */
    public void clear()
    {
        final int count = m_rotViewsCount;
        final RotView[] children = m_rotViews;

        if ( count > 0 )
        {
            m_rotViewsCount = 0;
            for ( int i = count - 1; i >= 0; i-- )
                children[i] = null;
        }
    }

    /**
     * Call once per frame after startRotAnimation. It returns true while at least one layout
     * animation's update reports it is not finished, so the caller should keep requesting layouts
     * until it returns false. Detached or non-VISIBLE views are neither advanced nor laid out, and
     * they do not keep the loop going.
     */
    public boolean layout()
    {
        boolean needMoreUpdate = false;
        RotView rv = null;
        View v = null;
        LayoutAnimation anim = null;

        for ( int i = 0; i < m_rotViewsCount; i++ )
        {
            rv = m_rotViews[i];
            v = rv.View;
            anim = rv.Layout;

            if ( ( v.getParent() != null ) && ( v.getVisibility() == View.VISIBLE ) )
            {
                if ( !anim.update() )
                    needMoreUpdate = true;

                m_listener.SR_measureView( v, anim.getWidth(), anim.getHeight() );
                v.layout( anim.left, anim.top, anim.right, anim.bottom );
            }
        }
        return needMoreUpdate;
    }

    public void updateCurrentRotViews()
    {
        RotView rv = null;
        View v = null;
        LayoutAnimation animLayout = null;

        for ( int i = 0; i < m_rotViewsCount; i++ )
        {
            rv = m_rotViews[i];
            v = rv.View;
            animLayout = rv.Layout;

            animLayout.setFromAsTo( v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
        }
    }

    /**
     * For each attached, VISIBLE view, maps the layout animation's last left and top into the new
     * orientation. It passes setFromTo that rectangle, sized by the animation's width and height,
     * followed by the view's current bounds. It then sets the rotation with rotAngle, starts it on
     * the view, and starts the layout animation. orientationChangeFrom values other than the four
     * cases do nothing.
     */
    public void startRotAnimation( int orientationChangeFrom, float rotAngle, int newParentWidth, int newParentHeight, int scrollX, int scrollY )
    {
        RotView rv = null;
        View v = null;
        LayoutAnimation animLayout = null;
        RotateAnimation animRotate = null;

        int newLeft = 0;
        int newTop = 0;

        switch ( orientationChangeFrom )
        {
            case DisplayUtil.ROT_0_90:

                for ( int i = 0; i < m_rotViewsCount; i++ )
                {
                    rv = m_rotViews[i];
                    v = rv.View;
                    animLayout = rv.Layout;
                    animRotate = rv.Rotation;

                    if ( ( v.getParent() != null ) && ( v.getVisibility() == View.VISIBLE ) )
                    {
                        // Example: with top 100, left 20, scrollY 0 and newParentHeight 800, the
                        // computed rectangle's corner is at left 100, top 780.
                        newLeft = animLayout.top + scrollY;
                        newTop = newParentHeight - animLayout.left - scrollY;

                        animLayout.setFromTo(
                                newLeft,
                                newTop,
                                newLeft + animLayout.getWidth(),
                                newTop + animLayout.getHeight(),
                                v.getLeft(),
                                v.getTop(),
                                v.getRight(),
                                v.getBottom() );

                        animRotate.set( rotAngle, 0, 0, 0 );
                        v.startAnimation( animRotate );

                        animLayout.start();
                    }
                }

                break;

            case DisplayUtil.ROT_0_270:

                for ( int i = 0; i < m_rotViewsCount; i++ )
                {
                    rv = m_rotViews[i];
                    v = rv.View;
                    animLayout = rv.Layout;
                    animRotate = rv.Rotation;

                    if ( ( v.getParent() != null ) && ( v.getVisibility() == View.VISIBLE ) )
                    {
                        // Example: with top 100, left 20, scrollY 0 and newParentWidth 480, the
                        // computed corner is at left 380, top 20.
                        newLeft = newParentWidth - animLayout.top - scrollY;
                        newTop = animLayout.left - scrollY;

                        animLayout.setFromTo(
                                newLeft,
                                newTop,
                                newLeft + animLayout.getWidth(),
                                newTop + animLayout.getHeight(),
                                v.getLeft(),
                                v.getTop(),
                                v.getRight(),
                                v.getBottom() );

                        animRotate.set( rotAngle, 0, 0, 0 );
                        v.startAnimation( animRotate );

                        animLayout.start();
                    }
                }

                break;

            // Uses the same mapping as ROT_0_270.
            case DisplayUtil.ROT_90_0:

                for ( int i = 0; i < m_rotViewsCount; i++ )
                {
                    rv = m_rotViews[i];
                    v = rv.View;
                    animLayout = rv.Layout;
                    animRotate = rv.Rotation;

                    if ( ( v.getParent() != null ) && ( v.getVisibility() == View.VISIBLE ) )
                    {
                        newLeft = newParentWidth - animLayout.top - scrollY;
                        newTop = animLayout.left - scrollY;

                        animLayout.setFromTo(
                                newLeft,
                                newTop,
                                newLeft + animLayout.getWidth(),
                                newTop + animLayout.getHeight(),
                                v.getLeft(),
                                v.getTop(),
                                v.getRight(),
                                v.getBottom() );

                        animRotate.set( rotAngle, 0, 0, 0 );
                        v.startAnimation( animRotate );

                        animLayout.start();
                    }
                }
                break;

            // Uses the same mapping as ROT_0_90; the new position is computed before the
            // visibility check but is only used for views that pass it.
            case DisplayUtil.ROT_270_0:

                for ( int i = 0; i < m_rotViewsCount; i++ )
                {
                    rv = m_rotViews[i];
                    v = rv.View;
                    animLayout = rv.Layout;
                    animRotate = rv.Rotation;

                    newLeft = animLayout.top + scrollY;
                    newTop = newParentHeight - animLayout.left - scrollY;

                    if ( ( v.getParent() != null ) && ( v.getVisibility() == View.VISIBLE ) )
                    {
                        animLayout.setFromTo(
                                newLeft,
                                newTop,
                                newLeft + animLayout.getWidth(),
                                newTop + animLayout.getHeight(),
                                v.getLeft(),
                                v.getTop(),
                                v.getRight(),
                                v.getBottom() );

                        animRotate.set( rotAngle, 0, 0, 0 );
                        v.startAnimation( animRotate );

                        animLayout.start();
                    }
                }
                break;
        }
    }
}
