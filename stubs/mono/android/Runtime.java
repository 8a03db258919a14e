/*
 * Stand-in for the Mono for Android runtime's Runtime.register: binds a Java class's native
 * methods to its peer. Each bound native runs, through the JNI trampoline in runtime.c, the
 * peer's method of the same name less "n_"; before the instance has a peer, the superclass's
 * method of that name, or nothing where there is none.
 */
package mono.android;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Runtime {

	static {
		// A library loads into one class loader only, and Robolectric loads this class once per
		// sandbox: each load takes its own copy.
		try (InputStream in = Runtime.class.getResourceAsStream("/" + System.mapLibraryName("monoruntime"))) {
			Path copy = Files.createTempFile("monoruntime", ".so");
			copy.toFile().deleteOnExit();
			Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
			System.load(copy.toString());
		} catch (java.io.IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A bound native: its parameter types, its peer's method and its superclass's method. */
	private static final class Binding {
		Class<?>[] parameterTypes;
		MethodHandle peerMethod;
		MethodHandle baseMethod;
	}

	private static final List<Binding> bindings = new ArrayList<>();

	public static void register(String managedType, Class<?> type, String methods) {
		try {
			register(TypeManager.javaType(managedType, type.getClassLoader()), type, methods);
		} catch (ReflectiveOperationException e) {
			throw new LinkageError("cannot bind " + type.getName() + " to " + managedType, e);
		}
	}

	private static void register(Class<?> peerType, Class<?> type, String methods)
			throws ReflectiveOperationException {
		MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
		for (String entry : methods.split("\n")) {
			String[] parts = entry.split(":");
			if (parts.length < 3)
				continue;
			Method method = null;
			for (Method m : type.getDeclaredMethods())
				if (Modifier.isNative(m.getModifiers()) && m.getName().equals(parts[0])
						&& methodType(m).toMethodDescriptorString().equals(parts[1]))
					method = m;
			if (method == null)
				continue;
			String name = parts[0].substring(2);
			MethodType methodType = methodType(method);
			Binding binding = new Binding();
			binding.parameterTypes = method.getParameterTypes();
			binding.peerMethod = MethodHandles.publicLookup().findVirtual(peerType, name, methodType);
			try {
				binding.baseMethod = lookup.findSpecial(type.getSuperclass(), name, methodType, type);
			} catch (NoSuchMethodException | IllegalAccessException e) {
				binding.baseMethod = null;
			}
			synchronized (bindings) {
				bindings.add(binding);
				bind(type, parts[0], parts[1], bindings.size() - 1);
			}
		}
	}

	/** The method's type; its descriptor is the JNI signature. */
	private static MethodType methodType(Method m) {
		return MethodType.methodType(m.getReturnType(), m.getParameterTypes());
	}

	/** Registers the native method name+signature of type onto a trampoline that calls dispatch. */
	private static native void bind(Class<?> type, String name, String signature, int index);

	/**
	 * Called by the trampoline: primitive arguments come as their bits in primitives, the others
	 * in objects, each at its own index. Whatever the peer throws reaches the native's caller.
	 */
	static Object dispatch(int index, Object self, long[] primitives, Object[] objects) throws Throwable {
		Binding binding;
		synchronized (bindings) {
			binding = bindings.get(index);
		}
		Object peer = TypeManager.peer(self);
		MethodHandle target = peer != null ? binding.peerMethod : binding.baseMethod;
		if (target == null)
			return null;
		Object[] args = new Object[binding.parameterTypes.length + 1];
		args[0] = peer != null ? peer : self;
		for (int i = 0; i < binding.parameterTypes.length; i++)
			args[i + 1] = box(binding.parameterTypes[i], primitives[i], objects[i]);
		return target.invokeWithArguments(args);
	}

	private static Object box(Class<?> type, long bits, Object object) {
		if (!type.isPrimitive())
			return object;
		if (type == boolean.class)
			return bits != 0;
		if (type == byte.class)
			return (byte) bits;
		if (type == char.class)
			return (char) bits;
		if (type == short.class)
			return (short) bits;
		if (type == int.class)
			return (int) bits;
		if (type == float.class)
			return Float.intBitsToFloat((int) bits);
		if (type == double.class)
			return Double.longBitsToDouble(bits);
		return bits;
	}

	/** The bits of a primitive result, for the trampoline to return. */
	static long bits(Object result) {
		if (result instanceof Boolean)
			return (Boolean) result ? 1 : 0;
		if (result instanceof Character)
			return (Character) result;
		if (result instanceof Float)
			return Float.floatToRawIntBits((Float) result);
		if (result instanceof Double)
			return Double.doubleToRawLongBits((Double) result);
		return result == null ? 0 : ((Number) result).longValue();
	}
}
