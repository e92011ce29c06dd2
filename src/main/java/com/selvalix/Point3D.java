/*
 * A mutable holder for three coordinates of any type. SelvalixDevice fills it with Float results.
 * The fields are public, so the getters and setters are optional.
 */
package com.selvalix;

public class Point3D<T> {
	
	public T X;
	public T Y;
	public T Z;
	
	public Point3D() {}
	
	public Point3D(T x, T y, T z) {
		this.X = x;
		this.Y = y;
		this.Z = z;
	}
	
	public T getX() {
		return X;
	}
	
	public T getY() {
		return Y;
	}
	
	public T getZ() {
		return Z;
	}
	
	public void setX(T x) {
		this.X = x;
	}
	
	public void setY(T y) {
		this.Y = y;
	}
	
	public void setZ(T z) {
		this.Z = z;
	}
	

}
