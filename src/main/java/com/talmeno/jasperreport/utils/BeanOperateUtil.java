/*
 * Reflection helpers for describing beans. One collects the instance fields of a class and all its
 * superclasses. The other decides whether a declared type stands for an array or a collection.
 */
package com.talmeno.jasperreport.utils;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bean反射工具类
 */
public class BeanOperateUtil {

	/**获取类及其父类(Object除外)的非静态字段*/
	public static Field[] getFiledsWithParent(Class<?> beanClass){
		List<Field> list = new ArrayList<Field>();
		// Walks up the hierarchy and stops before Object, so a null start or an interface (whose
		// superclass is null) ends the loop. Static fields are dropped, and the class's own fields
		// come before those of its superclasses.
		for(Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()){
			for(Field field : c.getDeclaredFields()){
				if(!Modifier.isStatic(field.getModifiers()))
					list.add(field);
			}
		}
		return list.toArray(new Field[list.size()]);
	}

	/**判断类型是否是集合或数组*/
	public static boolean isCollectionClass(Type type){
		// A parameterized type such as List<Item> is reduced to its raw List first. A generic
		// array such as T[] counts as a collection without further checks, and any other Type
		// returns false.
		if(type instanceof ParameterizedType)
			type = ((ParameterizedType)type).getRawType();
		if(type instanceof GenericArrayType)
			return true;
		if(type instanceof Class)
			return ((Class<?>)type).isArray() || Collection.class.isAssignableFrom((Class<?>)type);
		return false;
	}
}
