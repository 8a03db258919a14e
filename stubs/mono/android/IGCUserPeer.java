/*
 * Stand-in for the Mono for Android runtime's IGCUserPeer: the references that a Java peer keeps
 * for its managed object. Only the two methods that the wrapper implements.
 */
package mono.android;

public interface IGCUserPeer {

	void monodroidAddReference(java.lang.Object obj);

	void monodroidClearReferences();
}
