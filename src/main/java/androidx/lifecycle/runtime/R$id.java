/*
 * Publishes one mutable static int constant, view_tree_lifecycle_owner, for other code to read.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
	
    public static int view_tree_lifecycle_owner = 2131362466;
}
