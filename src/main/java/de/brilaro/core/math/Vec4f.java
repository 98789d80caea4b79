/*
 * Holds an RGBA color as four float channels. The int constructor divides each channel by 256 and
 * sets alpha to 1, and every named factory except BLACK builds its color through it.
 */
package de.brilaro.core.math;

public final class Vec4f
{
    public float r;
    public float g;
    public float b;
    public float a;

    /**
     * Leaves every channel at the float default of 0, alpha included.
     */
    public Vec4f()
    {
    }

    /**
     * Example: 128 gives 0.5 and 255 gives 255/256, about 0.996.
     */
    public Vec4f(int red, int green, int blue)
    {
        r=red/256.f;
        g=green/256.f;
        b=blue/256.f;
        a=1;
    }

    public Vec4f(final float r, final float g, final float b, final float a)
    {
        this.r=r;
        this.g=g;
        this.b=b;
        this.a=a;
    }

    public void rgba(float r, float g, float b, float a)
    {
        this.r=r;
        this.g=g;
        this.b=b;
        this.a=a;
    }

    public Vec4f(final float r, final float g, final float b)
    {

        this.r=r;
        this.g=g;
        this.b=b;
        this.a=1.0f;
    }

    /**
     * Uses the no-argument constructor, so every channel is 0, alpha included.
     */
    public static Vec4f BLACK()
    {
        return new Vec4f();
    }

    public static Vec4f GRAY()
    {
        return new Vec4f(128,128,128);
    }

    public static Vec4f YELLOW()
    {
        return new Vec4f(255,255,0);
    }

    public static Vec4f RED()
    {
        return new Vec4f(255,0,0);
    }

    public static Vec4f GREEN()
    {
        return new Vec4f(0,255,0);
    }

    public static Vec4f BLUE()
    {
        return new Vec4f(0,0,255);
    }

    public static Vec4f CYAN()
    {
        return new Vec4f(0,255,255);
    }

    public static Vec4f MAGENTA()
    {
        return new Vec4f(255,0,255);
    }

    public static Vec4f WHITE()
    {
        return new Vec4f(255,255,255);
    }
}
