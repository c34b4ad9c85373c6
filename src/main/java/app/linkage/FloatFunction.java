/*
 * Declares a contract that maps one float value to another float.
 */
package app.linkage;

public abstract interface FloatFunction
{
    public abstract float apply(float paramFloat);
}
