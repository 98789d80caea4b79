package de.brilaro.android.core.ui.physics;

import android.content.Context;
import android.view.ViewConfiguration;

public class SimpleDynamics extends Dynamics
{
    float m_deceleration;
    float m_currVelocity;
    static float GRAVITY;

    int m_duration;

    private float m_frictionFactorWhileSnapping;
    private float m_snapToFactor;

    static float MINIMUM_VELOCITY_FOR_SNAPPING = 0.5f;

    static void initializeFromContext( Context context )
    {
        final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        // Deceleration in pixels per s²: gravity in inches per s², times pixels per inch, times
        // the platform's scroll friction. This is a static value, reset by each constructor.
        GRAVITY = 386.0878f * ppi * ViewConfiguration.getScrollFriction();
    }

    static float getDeceleration( int velocity )
    {
        // The deceleration always opposes the sign of the velocity.
        return velocity > 0 ? -GRAVITY : GRAVITY;
    }

    public SimpleDynamics( Context context, float frictionFactorWhileSnapping, float snapToFactor )
    {
        initializeFromContext( context );
        m_frictionFactorWhileSnapping = frictionFactorWhileSnapping;
        m_snapToFactor = snapToFactor;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        m_currVelocity = m_velocity;
        m_deceleration = getDeceleration( (int) m_velocity );
        // The time in ms until the velocity reaches zero under constant deceleration.
        m_duration = (int) ( -1000.0f * m_velocity / m_deceleration );
    }

    @Override
    protected boolean onUpdate( long currentTime, long dt )
    {
        float distanceToMaxPosition = getDistanceToLimit();
        boolean result;
        // state 2: snapping back into the limits
        if ( m_state == 2 )
        {
            // A spring-like pull toward the limit, damped each frame by the friction factor. It
            // ends only when slow and back within the limits.
            m_currVelocity += distanceToMaxPosition * m_snapToFactor;
            m_position += (float) ( m_currVelocity * dt ) / 1000.0f;
            m_currVelocity *= m_frictionFactorWhileSnapping;

            if ( m_currVelocity > MINIMUM_VELOCITY_FOR_SNAPPING || !isWithinLimits() )
            {
                result = true;
            }
            else
            {
                m_state = 1;
                result = false;
            }
        }
        else
        {
            long elapsedTime = currentTime - m_startTime;

            if ( elapsedTime > m_duration )
            {
                result = false;
            }
            else
            {
                float timeSinceLastFrame = elapsedTime / 1000.0f;
                // Standard kinematics, s = v·t + ½·a·t², measured from the fling start instead of
                // per frame.
                double linearDistance = m_velocity * timeSinceLastFrame
                    + 0.5f * m_deceleration * timeSinceLastFrame * timeSinceLastFrame;
                m_currVelocity = m_velocity + m_deceleration * timeSinceLastFrame;
                m_position = m_startPosition + (int) ( linearDistance );
                result = true;
            }
        }
        return result;
    }
}
