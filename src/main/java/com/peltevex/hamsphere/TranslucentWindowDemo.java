/*
 * Declares an empty public class with no fields or methods.
 */
package com.peltevex.hamsphere;

public class TranslucentWindowDemo {
}
