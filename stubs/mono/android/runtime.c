/*
 * Stand-in for the Mono for Android runtime's native side: Runtime.bind registers a Java native
 * method onto a libffi closure, the trampoline, that hands the call to Runtime.dispatch. Primitive
 * arguments travel as their bits in a long[], the others in an Object[], at their own indices.
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	ffi_cif cif;
	ffi_type **types;
	char *kinds; /* one JNI type letter for each parameter, 'L' for any reference */
	int count;
	char result;
	jint index;
} binding;

/* This copy of the library serves one Runtime class: the one that loaded it. */
static jclass runtime_class, object_class;
static jmethodID dispatch_method, bits_method;

static ffi_type *ffi_type_of(char kind) {
	switch (kind) {
	case 'Z': return &ffi_type_uint8;
	case 'B': return &ffi_type_sint8;
	case 'C': return &ffi_type_uint16;
	case 'S': return &ffi_type_sint16;
	case 'I': return &ffi_type_sint32;
	case 'J': return &ffi_type_sint64;
	case 'F': return &ffi_type_float;
	case 'D': return &ffi_type_double;
	case 'V': return &ffi_type_void;
	default: return &ffi_type_pointer;
	}
}

/* The JNI type letters of a signature's parameters, then its result; returns the count. */
static int kinds_of(const char *signature, char *kinds, char *result) {
	int count = 0;
	const char *s = signature + 1;
	while (*s != ')') {
		char kind = *s;
		while (*s == '[')
			s++;
		if (*s == 'L')
			s = strchr(s, ';');
		s++;
		if (kinds)
			kinds[count] = kind == '[' ? 'L' : kind;
		count++;
	}
	*result = s[1] == '[' ? 'L' : s[1];
	return count;
}

static void trampoline(ffi_cif *cif, void *ret, void **args, void *data) {
	binding *b = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	jobject self = *(jobject *) args[1];
	jlongArray primitives = (*env)->NewLongArray(env, b->count);
	jobjectArray objects = (*env)->NewObjectArray(env, b->count, object_class, NULL);
	if (!primitives || !objects)
		return;
	for (int i = 0; i < b->count; i++) {
		void *arg = args[i + 2];
		jlong bits = 0;
		jint float_bits;
		switch (b->kinds[i]) {
		case 'Z': bits = *(jboolean *) arg; break;
		case 'B': bits = *(jbyte *) arg; break;
		case 'C': bits = *(jchar *) arg; break;
		case 'S': bits = *(jshort *) arg; break;
		case 'I': bits = *(jint *) arg; break;
		case 'J': bits = *(jlong *) arg; break;
		case 'F': memcpy(&float_bits, arg, sizeof float_bits); bits = float_bits; break;
		case 'D': memcpy(&bits, arg, sizeof bits); break;
		default: (*env)->SetObjectArrayElement(env, objects, i, *(jobject *) arg);
		}
		(*env)->SetLongArrayRegion(env, primitives, i, 1, &bits);
	}
	jobject result = (*env)->CallStaticObjectMethod(env, runtime_class, dispatch_method,
			b->index, self, primitives, objects);
	(*env)->DeleteLocalRef(env, primitives);
	(*env)->DeleteLocalRef(env, objects);
	if ((*env)->ExceptionCheck(env) || b->result == 'V')
		return; /* a pending exception reaches the caller of the native method */
	if (b->result == 'L') {
		*(jobject *) ret = result;
		return;
	}
	jlong bits = (*env)->CallStaticLongMethod(env, runtime_class, bits_method, result);
	jint float_bits = (jint) bits;
	switch (b->result) {
	case 'Z': *(ffi_arg *) ret = (jboolean) bits; break;
	case 'B': *(ffi_sarg *) ret = (jbyte) bits; break;
	case 'C': *(ffi_arg *) ret = (jchar) bits; break;
	case 'S': *(ffi_sarg *) ret = (jshort) bits; break;
	case 'I': *(ffi_sarg *) ret = (jint) bits; break;
	case 'J': *(jlong *) ret = bits; break;
	case 'F': memcpy(ret, &float_bits, sizeof float_bits); break;
	case 'D': memcpy(ret, &bits, sizeof bits); break;
	}
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_bind(JNIEnv *env, jclass runtime, jclass type,
		jstring name, jstring signature, jint index) {
	if (!runtime_class) {
		runtime_class = (*env)->NewGlobalRef(env, runtime);
		object_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Object"));
		dispatch_method = (*env)->GetStaticMethodID(env, runtime, "dispatch",
				"(ILjava/lang/Object;[J[Ljava/lang/Object;)Ljava/lang/Object;");
		bits_method = (*env)->GetStaticMethodID(env, runtime, "bits", "(Ljava/lang/Object;)J");
	}
	const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
	const char *signature_chars = (*env)->GetStringUTFChars(env, signature, NULL);
	binding *b = calloc(1, sizeof(binding));
	b->count = kinds_of(signature_chars, NULL, &b->result);
	b->kinds = calloc(b->count + 1, 1);
	kinds_of(signature_chars, b->kinds, &b->result);
	b->index = index;
	b->types = calloc(b->count + 2, sizeof(ffi_type *));
	b->types[0] = b->types[1] = &ffi_type_pointer; /* JNIEnv *, then this */
	for (int i = 0; i < b->count; i++)
		b->types[i + 2] = ffi_type_of(b->kinds[i]);
	void *code;
	ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
	if (!closure || ffi_prep_cif(&b->cif, FFI_DEFAULT_ABI, b->count + 2, ffi_type_of(b->result), b->types) != FFI_OK
			|| ffi_prep_closure_loc(closure, &b->cif, trampoline, b, code) != FFI_OK) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/LinkageError"), "no trampoline for a native");
	} else {
		JNINativeMethod method = { (char *) name_chars, (char *) signature_chars, code };
		(*env)->RegisterNatives(env, type, &method, 1);
	}
	(*env)->ReleaseStringUTFChars(env, name, name_chars);
	(*env)->ReleaseStringUTFChars(env, signature, signature_chars);
}
