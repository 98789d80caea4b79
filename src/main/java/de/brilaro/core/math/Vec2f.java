/*
 * Holds a mutable 2D float vector. mul, add and both forms of sub return new instances; xy, set
 * and normalizeEqual change the receiver in place. dist calls norm, and norm calls dot, so a
 * distance is the square root of the difference's dot product with itself.
 */
package de.brilaro.core.math;

public final class Vec2f
{
    public float x;
    public float y;

    public Vec2f()
    {
        y=0.0f;
        x=0.0f;
    }

    public Vec2f(float px, float py)
    {
        x=px;
        y=py;
    }

    public Vec2f mul(float scalar)
    {
        return new Vec2f(x*scalar,y*scalar);
    }

    public Vec2f add(Vec2f v)
    {
        return new Vec2f(x+v.x,y+v.y);
    }

    public Vec2f sub(Vec2f v)
    {
        return new Vec2f(x-v.x,y-v.y);
    }

    public static float dot(Vec2f v1, Vec2f v2)
    {
        return v1.x*v2.x + v1.y*v2.y;
    }

    public static Vec2f sub(Vec2f a1, Vec2f a2)
    {
        return new Vec2f(a1.x-a2.x,a1.y-a2.y);
    }

    public static double norm(Vec2f a)
    {
        return Math.sqrt(dot(a,a));
    }

    /**
     * Example: (3,4) and (0,0) give a difference of (3,4), a dot product of 25 and a distance of
     * 5.
     */
    public static double dist(Vec2f a1, Vec2f a2)
    {
        return norm(a1.sub(a2));
    }

    public float length()
    {
        return (float) Math.sqrt((x*x) + (y*y));
    }

    @Override
    public Vec2f clone()
    {
        Vec2f r=new Vec2f();
        r.x=x;
        r.y=y;
        return r;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public final void xy(float x, float y)
    {
        this.x=x;
        this.y=y;
    }

    public final void xy(Vec2f o)
    {
        x=o.x;
        y=o.y;
    }

    public final void set(float x, float y)
    {
        this.x=x;
        this.y=y;
    }

    /**
     * Divides both components by the current length so the result has length 1. A zero vector
     * gives NaN components, because 0/0 is NaN in float arithmetic.
     */
    public final void normalizeEqual()
    {
        float l=length();
        x/=l;
        y/=l;
    }


    /**
     * Normalizes a clone, so the receiver keeps its value.
     */
    public Vec2f normalize()
    {
        Vec2f clone=clone();
        clone.normalizeEqual();
        return clone;
    }

}
