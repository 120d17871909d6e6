/*
 * Mutable pair of float width and height with copy setters, exact equality and a zero check.
 */
package com.obtetra.acc_mobile.commons;

public class CGSize
{
    public float width;
    public float height;

    public CGSize() {
        this.width = 0.0f;
        this.height = 0.0f;
    }

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void set(CGSize source) {
        this.width = source.width;
        this.height = source.height;
    }

    public void set(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields are compared with exact float equality and no tolerance.
        CGSize s = (CGSize) o;
        return width == s.width && height == s.height;
    }

    public boolean isZero()
    {
        // Both fields must be exactly zero; a size of 0 by 5 is not zero.
        return (width == 0.0f) && (height == 0.0f);
    }

    @Override public String toString() {
        return "CGSize(" + width + ", " + height + ")";
    }
}
