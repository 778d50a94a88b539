/*
 * Publishes one mutable static int constant, recyclerViewStyle, for other code to read.
 */
package androidx.recyclerview;

public abstract class R$attr {
	
    public static int recyclerViewStyle = 2130969494;
}
