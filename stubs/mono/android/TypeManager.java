/*
 * Stand-in for the Mono for Android runtime's TypeManager: Activate creates the peer that a
 * managed type string names. Here a peer is a Java class: the type's namespace lowercased, its
 * name kept, created with the Java instance first and then the constructor's arguments.
 */
package mono.android;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

public class TypeManager {

	/** Peers by instance, both held weakly: the instance keeps its peer through its references. */
	private static final Map<Object, WeakReference<Object>> peers = new WeakHashMap<>();

	public static void Activate(String typeName, String sig, Object instance, Object[] args)
			throws Throwable {
		String[] names = sig.isEmpty() ? new String[0] : sig.split(":");
		Class<?>[] types = new Class<?>[names.length];
		for (int i = 0; i < names.length; i++)
			types[i] = javaType(names[i], instance.getClass().getClassLoader());
		Object peer = null;
		for (Constructor<?> c : javaType(typeName, instance.getClass().getClassLoader()).getConstructors()) {
			Class<?>[] p = c.getParameterTypes();
			if (p.length == types.length + 1 && p[0].isInstance(instance)
					&& java.util.Arrays.equals(types, 0, types.length, p, 1, p.length)) {
				Object[] all = new Object[p.length];
				all[0] = instance;
				System.arraycopy(args, 0, all, 1, args.length);
				try {
					peer = c.newInstance(all);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause();
				}
				break;
			}
		}
		if (peer == null)
			throw new NoSuchMethodException(typeName + " (" + sig + ")");
		synchronized (peers) {
			peers.put(instance, new WeakReference<>(peer));
		}
		((IGCUserPeer) instance).monodroidAddReference(peer);
	}

	/** The peer activated for this instance, or null before activation and for other classes. */
	static Object peer(Object instance) {
		synchronized (peers) {
			WeakReference<Object> peer = peers.get(instance);
			return peer == null ? null : peer.get();
		}
	}

	/**
	 * The Java class for a managed type string: the part before the first comma, its namespace
	 * lowercased; an Android interface loses its leading I, and System.Int32 is int.
	 */
	static Class<?> javaType(String managedType, ClassLoader loader) throws ClassNotFoundException {
		String name = managedType.split(",")[0].trim();
		if (name.equals("System.Int32"))
			return int.class;
		int dot = name.lastIndexOf('.');
		String pkg = name.substring(0, dot + 1).toLowerCase(java.util.Locale.ROOT);
		String simple = name.substring(dot + 1);
		try {
			return Class.forName(pkg + simple, false, loader);
		} catch (ClassNotFoundException e) {
			if (simple.length() > 1 && simple.charAt(0) == 'I' && Character.isUpperCase(simple.charAt(1)))
				return Class.forName(pkg + simple.substring(1), false, loader);
			throw e;
		}
	}
}
