/*
 * A single mutable slot that native calls can use to carry back extra results.
 */
package com.selvalix;

/*输出参数类*/
class OutArg<T> {
    public T mValue;
}
