/*
 * Holds a mutable 3D float vector. addEqual, subEqual, scaleEqual, crossProductEqual and
 * normalizeEqual change the receiver in place. The copying forms of add, sub, scale, crossProduct
 * and normalize clone the first operand and apply the in-place operation to that clone, so their
 * inputs keep their values. angle derives its result from the dot product and both lengths and
 * returns degrees.
 */
package de.brilaro.core.math;

public final class Vec3f
{
    public float x;
    public float y;
    public float z;

    public Vec3f()
    {
        x=0;
        y=0;
        z=0;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }

    /**
     * Copies the three components of s through xyz.
     */
    public Vec3f(Vec3f s)
    {
        xyz(s);
    }

    public Vec3f(float px, float py, float pz)
    {
        x=px;
        y=py;
        z=pz;
    }

    /**
     * Sets z to 1 rather than 0, so (px, py) becomes (px, py, 1).
     */
    public Vec3f(float px, float py)
    {
        x=px;
        y=py;
        z=1.0f;
    }

    public Vec3f(double px, double py, double pz)
    {
        this((float) px, (float) py, (float) pz);
    }

    /**
     * Reads only indices 0 to 2. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public final void xyz(float[] f)
    {
        x=f[0];
        y=f[1];
        z=f[2];
    }

    public final void xyz(Vec3f s)
    {
        x=s.x;
        y=s.y;
        z=s.z;
    }

    public final void xyz(float px, float py, float pz)
    {
        x=px;
        y=py;
        z=pz;
    }

    /**
     * Returns true only when every component of f is greater than or equal to the matching
     * component of this vector. Example: with this=(1,2,3), f=(1,5,3) gives true and f=(0,5,3)
     * gives false.
     */
    public boolean anyComponentSmaller(Vec3f f)
    {
        if (f.x<x)
        {
            return false;
        }
        if (f.y<y)
        {
            return false;
        }
        if (f.z<z)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when every component of f is less than or equal to the matching component
     * of this vector. Example: with this=(1,2,3), f=(1,0,3) gives true and f=(2,0,3) gives false.
     */
    public boolean anyComponentLarger(Vec3f f)
    {
        if (f.x>x)
        {
            return false;
        }
        if (f.y>y)
        {
            return false;
        }
        if (f.z>z)
        {
            return false;
        }
        return true;
    }

    public final void subEqual(Vec3f s)
    {
        x-=s.x;
        y-=s.y;
        z-=s.z;
    }

    public final void addEqual(Vec3f s)
    {
        x+=s.x;
        y+=s.y;
        z+=s.z;
    }

    public Vec3f add(Vec3f v)
    {
        return add(this,v);
    }

    public Vec3f sub(Vec3f v)
    {
        return sub(this,v);
    }

    public Vec3f crossProduct(Vec3f v)
    {
        return crossProduct(this,v);
    }

    @Override
    public String toString()
    {
        return "x="+x+" y="+y+" z="+z;
    }

    @Override
    public boolean equals(Object obj)
    {
        Vec3f other=(Vec3f) obj;
        if(other==null)
        {
            return false;
        }
        if(x!=other.x)
        {
            return false;
        }
        if(y!=other.y)
        {
            return false;
        }
        if(z!=other.z)
        {
            return false;
        }
        return true;
    }

    /**
     * Multiplies each component by the scalar.
     *
     * @param scalar
     */
    public final void scaleEqual(float scalar)
    {
        x*=scalar;
        y*=scalar;
        z*=scalar;
    }

    public Vec3f scale(float scalar)
    {
        return scale(this,scalar);
    }

    public final float dotProduct(Vec3f v)
    {
        float result=0;
        result+=x*v.x;
        result+=y*v.y;
        result+=z*v.z;
        return result;
    }

    /**
     * The three results go into locals before any field is written, because each formula reads
     * fields that the others replace. Example: (1,0,0) crossed with (0,1,0) gives (0,0,1).
     */
    public final void crossProductEqual(Vec3f b)
    {
        float px=y*b.z-z*b.y;
        float py=z*b.x-x*b.z;
        float pz=x*b.y-y*b.x;
        x=px;
        y=py;
        z=pz;
    }

    public final float length()
    {
        return (float) Math.sqrt((x*x)+(y*y)+(z*z));
    }

    /**
     * A zero-length vector gives NaN components, because each division is 0/0.
     */
    public final void normalizeEqual()
    {
        float l=length();
        x/=l;
        y/=l;
        z/=l;
    }

    public Vec3f normalize()
    {
        Vec3f clone=clone();
        clone.normalizeEqual();
        return clone;
    }

    @Override
    public Vec3f clone()
    {
        Vec3f r=new Vec3f();
        r.x=x;
        r.y=y;
        r.z=z;
        return r;
    }

    /**
     * Converts the acos result from radians to degrees. Example: (1,0,0) and (0,1,0) give acos(0)
     * = PI/2, which is 90. A zero-length operand makes the divisor 0 and the result NaN.
     */
    public float angle(Vec3f v)
    {
        float res=(float) Math.acos(dotProduct(v)/(length()*v.length()));
        return (float) (res*180f/Math.PI);
    }

    public static Vec3f scale(Vec3f v, float scalar)
    {
        Vec3f res=v.clone();
        res.scaleEqual(scalar);
        return res;
    }

    public static Vec3f crossProduct(Vec3f a, Vec3f b)
    {
        Vec3f res=a.clone();
        res.crossProductEqual(b);
        return res;
    }

    /**
     * Returns the same value as a.dotProduct(b).
     */
    public static float scalarMult(Vec3f a, Vec3f b)
    {
        return a.dotProduct(b);
    }

    public static Vec3f add(Vec3f a, Vec3f b)
    {
        Vec3f res=a.clone();
        res.addEqual(b);
        return res;
    }

    public static Vec3f sub(Vec3f a, Vec3f b)
    {
        Vec3f res=a.clone();
        res.subEqual(b);
        return res;
    }

    public static float angle(Vec3f a, Vec3f b)
    {
        return a.angle(b);
    }
}
