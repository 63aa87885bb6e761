/*
 * Reflective helpers that call methods, read and write public fields, find enum constants by name,
 * build interface proxies and create instances, loading classes by name through a given
 * ClassLoader. The three call helpers all funnel into invokeMethod. It scans the public methods
 * (inherited ones included) and runs the first whose name and argument count match and whose
 * non-null arguments fit the parameter types, with boxed values accepted for primitive parameters
 * through isAssignable. Checked reflection failures come back wrapped in RuntimeException.
 */
package com.dorrodex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@SuppressWarnings("rawtypes")
public class ReflectionUtils {
	@SuppressWarnings("unchecked")
	public static Object invokeMethod(Class clazz,Object o,String methodName,Object... args){
		// A static call passes the class with a null target, while an instance call passes only
		// the target and the runtime class is used.
		if(clazz==null && o!=null) clazz= o.getClass();
		if(clazz==null) throw new RuntimeException("call method "+methodName+" fail!");
		Method[] methods=clazz.getMethods();
		Exception lastException=null;
		if(methods!=null){
			for(int i=0;i<methods.length;i++){
				Method method=methods[i];
				if(method.getName().equals(methodName)){
					Class[] parameterTypes=method.getParameterTypes();
					// A null varargs array counts as zero arguments, so it matches a no-parameter
					// method.
					int size1= args!=null?args.length:0;
					int size2=  parameterTypes!=null?parameterTypes.length:0;
					if(size1==size2){
						boolean allMatch=true;
						for(int k=0;k<size1;k++){
							// A null argument fits any parameter type, so among overloads that
							// differ only there, whichever getMethods lists first is chosen, and
							// that order is unspecified.
							if(args[k]!=null){
								// Example: invokeInstanceMethod(list, "get", 0) passes an Integer
								// against int.class; isInstance is false, but the int/Integer rule
								// in isAssignable accepts it.
								if(!isAssignable(parameterTypes[k], args[k])){
									allMatch=false;
									break;
								}
							}
						}
						if(allMatch){
							try {
								// Also reaches a public method declared in a class that is not public.
								method.setAccessible(true);
								return method.invoke(o, args);
							} catch (Exception e) {
								// A failing invoke does not stop the scan, so a later candidate
								// can still succeed; only the most recent exception is kept.
								lastException=e;
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// A wrapped exception means a candidate matched but threw, while the plain message means
		// nothing matched by name, count and types.
		if(lastException!=null){
			throw new RuntimeException(lastException);
		}else{
			throw new RuntimeException("call method "+methodName+" fail!");
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Object invokeStaticMethod(ClassLoader loader,String className,String methodName,Object... args){
		try {
			Class clazz=loader.loadClass(className);
			return invokeMethod(clazz,null,methodName,args);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invokeInstanceMethod(Object o,String methodName,Object... args){
		return invokeMethod(null,o, methodName, args);
	}
	
	public static Object newProxyInstance(ClassLoader loader,String interfaceClass,InvocationHandler h){
		try {
			return Proxy.newProxyInstance(loader, new Class[]{loader.loadClass(interfaceClass)}, h);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object getEnumConstant(Class clazz,String enumName){
		Object[] enums=clazz.getEnumConstants();
		if(enums!=null){
			for(Object o:enums){
				// Each constant's name() is called reflectively and compared with enumName; a
				// class that is not an enum has no constants and falls through to the throw.
				if(((String)invokeInstanceMethod(o, "name")).equals(enumName))
					return o;
			}
		}
		throw new RuntimeException("no this enum constant:"+enumName);
	}
	
	/**
	 * Unlike getEnumConstant, a class that fails to load is printed and reported as a missing
	 * constant rather than as a class error.
	 */
	public static Object loadEnumConstant(ClassLoader loader,String className,String enumName){
		try {
			Class<?> clazz=loader.loadClass(className);
			Object[] objs=clazz.getEnumConstants();
			if(objs!=null){
				for(Object obj:objs){
					if(((String)invokeInstanceMethod(obj, "name")).equals(enumName)){
						return obj;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new RuntimeException("no this enum constant:"+enumName);
	}
	
	public static Object getStaticField(@SuppressWarnings("rawtypes") Class clazz, String fieldName) {
		try {
			// getField finds only public fields, including inherited ones; reading with a null
			// target works only for a static field.
			Field field = clazz.getField(fieldName);
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object getField(Object o,String fieldName){
		try {
			return o.getClass().getField(fieldName).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static boolean isAssignable(Class classType,Object value){
		if(classType.isInstance(value))
			return true;
		else{
			Class clazz=value.getClass();
			if(classType==byte.class && clazz==Byte.class) return true;
			if(classType==short.class && clazz==Short.class) return true;
			if(classType==int.class && clazz==Integer.class) return true;
			if(classType==long.class && clazz==Long.class) return true;
			if(classType==boolean.class && clazz==Boolean.class) return true;
			if(classType==float.class && clazz==Float.class) return true;
			if(classType==double.class && clazz==Double.class) return true;
			
			if(classType==Byte.class && clazz==byte.class) return true;
			if(classType==Short.class && clazz==short.class) return true;
			if(classType==Integer.class && clazz==int.class) return true;
			if(classType==Long.class && clazz==long.class) return true;
			if(classType==Boolean.class && clazz==boolean.class) return true;
			if(classType==Float.class && clazz==float.class) return true;
			if(classType==Double.class && clazz==double.class) return true;
			return false;
		}
	}
	
	public static Object newInstance(ClassLoader loader, String className) {
		try {
			Class<?> clazz = loader.loadClass(className);
			// Needs a no-argument constructor that can be reached from here; any failure is
			// rethrown wrapped.
			return clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object newInstanceWithArgs(ClassLoader loader,String className,Object[] args, @SuppressWarnings("rawtypes") Class... parameters){
		try {
			Class<?> clazz = loader.loadClass(className);
			// The public constructor is chosen by exact parameter types, and args must line up
			// with them in order.
			Constructor<?> con= clazz.getConstructor(parameters);
			return con.newInstance(args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void setStaticField(@SuppressWarnings("rawtypes") Class clazz,String fieldName, Object value){
		try {
			// As with getStaticField, only public fields are found; the value is written on the
			// class with a null target.
			Field field = clazz.getField(fieldName);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void setField(Object o,String fieldName, Object value){
		try {
			Field field = o.getClass().getField(fieldName);
			field.setAccessible(true);
			field.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
