/*
 * Stand-in for QTJava.dll, the native part of QuickTime for Java on Windows.
 *
 * QTJava.dll bound each native method of the library to the QuickTime function
 * of the same name. QuickTime is not on this machine: its stand-in is Java code
 * (package qtml, in stubs/java). This library binds a native method of the
 * project to the stand-in's static Java method with the same name and JNI
 * signature: it registers, with RegisterNatives, a libffi closure that takes
 * the native's arguments and calls the stand-in method with them.
 * qtml.Linker decides what is bound to what; this file only builds the bridges.
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	ffi_cif cif;
	ffi_type **argTypes;
	char *types;		/* one JNI type letter a parameter; L for objects and arrays */
	int count;
	char ret;
	jclass target;
	jmethodID method;
} Bridge;

static ffi_type *ffiType(char t) {
	switch (t) {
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

/* Reads the type letters of a JNI signature: the parameters into types, returns the result's. */
static char parseSignature(const char *sig, char *types, int *count) {
	const char *p = sig + 1;
	*count = 0;
	while (*p != ')') {
		char t = *p;
		while (*p == '[') p++;
		if (*p == 'L') p = strchr(p, ';');
		p++;
		types[(*count)++] = (t == '[') ? 'L' : t;
	}
	p++;
	return (*p == '[') ? 'L' : *p;
}

static void call(ffi_cif *cif, void *ret, void **args, void *data) {
	Bridge *b = (Bridge *)data;
	JNIEnv *env = *(JNIEnv **)args[0];
	jvalue v[256];
	int i;
	for (i = 0; i < b->count; i++) {
		void *a = args[i + 2];
		switch (b->types[i]) {
		case 'Z': v[i].z = *(jboolean *)a; break;
		case 'B': v[i].b = *(jbyte *)a; break;
		case 'C': v[i].c = *(jchar *)a; break;
		case 'S': v[i].s = *(jshort *)a; break;
		case 'I': v[i].i = *(jint *)a; break;
		case 'J': v[i].j = *(jlong *)a; break;
		case 'F': v[i].f = *(jfloat *)a; break;
		case 'D': v[i].d = *(jdouble *)a; break;
		default: v[i].l = *(jobject *)a; break;
		}
	}
	switch (b->ret) {
	case 'V': (*env)->CallStaticVoidMethodA(env, b->target, b->method, v); break;
	case 'Z': *(ffi_arg *)ret = (*env)->CallStaticBooleanMethodA(env, b->target, b->method, v); break;
	case 'B': *(ffi_sarg *)ret = (*env)->CallStaticByteMethodA(env, b->target, b->method, v); break;
	case 'C': *(ffi_arg *)ret = (*env)->CallStaticCharMethodA(env, b->target, b->method, v); break;
	case 'S': *(ffi_sarg *)ret = (*env)->CallStaticShortMethodA(env, b->target, b->method, v); break;
	case 'I': *(ffi_sarg *)ret = (*env)->CallStaticIntMethodA(env, b->target, b->method, v); break;
	case 'J': *(jlong *)ret = (*env)->CallStaticLongMethodA(env, b->target, b->method, v); break;
	case 'F': *(jfloat *)ret = (*env)->CallStaticFloatMethodA(env, b->target, b->method, v); break;
	case 'D': *(jdouble *)ret = (*env)->CallStaticDoubleMethodA(env, b->target, b->method, v); break;
	default: *(jobject *)ret = (*env)->CallStaticObjectMethodA(env, b->target, b->method, v); break;
	}
}

/* qtml.Linker.bind: binds linkClass's native name+sig to the static method target. */
static void JNICALL bind(JNIEnv *env, jclass self, jclass linkClass, jstring name, jstring sig, jobject target) {
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *s = (*env)->GetStringUTFChars(env, sig, NULL);
	Bridge *b = calloc(1, sizeof(Bridge));
	void *code;
	ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
	jclass methodClass = (*env)->FindClass(env, "java/lang/reflect/Method");
	jmethodID getDeclaringClass = (*env)->GetMethodID(env, methodClass, "getDeclaringClass", "()Ljava/lang/Class;");
	JNINativeMethod m;
	int i;
	b->types = malloc(strlen(s) + 1);
	b->ret = parseSignature(s, b->types, &b->count);
	b->argTypes = malloc(sizeof(ffi_type *) * (b->count + 2));
	b->argTypes[0] = &ffi_type_pointer;
	b->argTypes[1] = &ffi_type_pointer;
	for (i = 0; i < b->count; i++)
		b->argTypes[i + 2] = ffiType(b->types[i]);
	b->target = (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, target, getDeclaringClass));
	b->method = (*env)->FromReflectedMethod(env, target);
	if (ffi_prep_cif(&b->cif, FFI_DEFAULT_ABI, b->count + 2, ffiType(b->ret), b->argTypes) == FFI_OK
			&& ffi_prep_closure_loc(closure, &b->cif, call, b, code) == FFI_OK) {
		m.name = (char *)n;
		m.signature = (char *)s;
		m.fnPtr = code;
		(*env)->RegisterNatives(env, linkClass, &m, 1);
	}
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, sig, s);
}

/* Registers Linker.bind, then lets the Linker bind the natives that no class links itself. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jclass linker;
	JNINativeMethod m = { "bind", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/reflect/Method;)V", (void *)bind };
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	linker = (*env)->FindClass(env, "qtml/Linker");
	if (linker == NULL || (*env)->RegisterNatives(env, linker, &m, 1) != 0)
		return JNI_ERR;
	(*env)->CallStaticVoidMethod(env, linker, (*env)->GetStaticMethodID(env, linker, "bindUnlinked", "()V"));
	if ((*env)->ExceptionCheck(env))
		return JNI_ERR;
	return JNI_VERSION_1_8;
}
