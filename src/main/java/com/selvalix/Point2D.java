/*
 * Holds a mutable public X and Y of one generic type.
 */
package com.selvalix;

public class Point2D<T> {
	
	public T X;
	public T Y;
	
	public Point2D(T x, T y) {
		this.X = x;
		this.Y = y;
	}

}
