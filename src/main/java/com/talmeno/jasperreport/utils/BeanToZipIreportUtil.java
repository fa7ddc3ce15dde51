/*
 * Packs the main JRXML for a bean and one JRXML per collection field into an in-memory zip
 * archive. getZipIreportFromBean takes the main report from BeanToJrxmlUtil.getJrxmlFromBean, gets
 * the collection fields of the bean's runtime class from getSubFields, and writes a report for
 * each field's element class under "sub/". list2Array turns the collected field list into a Field
 * array.
 */
package com.talmeno.jasperreport.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bean转换成Jrxml压缩包工具类
 */
public class BeanToZipIreportUtil {
    
    @SuppressWarnings("unchecked")
    private static <T> T[] list2Array(List<T> list, Class<T> componentType){
        if(list==null)
            return null;
        // Array.newInstance creates a real array of componentType rather than Object[], so the
        // unchecked cast holds at run time; an empty list gives an empty array.
        T[] arr = (T[])Array.newInstance(componentType, list.size());
        for(int i=0;i<arr.length;i++){
            arr[i]=list.get(i);
        }
        return arr;
    }
    
    @SuppressWarnings("rawtypes")
    private static Field[] getSubFields(Class<?> myClass, int count){
        Field[] fields = BeanOperateUtil.getFiledsWithParent(myClass);// 通过反射获得所有字段
        List<Field> fList = new ArrayList<Field>();
        // 循环字段生成字符串
        for (int j = 0; j < fields.length; j++) {
            Type type = fields[j].getGenericType(); // 字段类型
            if (BeanOperateUtil.isCollectionClass(type)){
                // A parameterized collection uses its first type argument; a generic array uses
                // its component only when that component is a plain Class.
                ParameterizedType listType = type instanceof ParameterizedType ? (ParameterizedType) type : null;
                GenericArrayType arrType = type instanceof GenericArrayType ? (GenericArrayType) type : null;
                Type[] typeList = listType != null ? listType.getActualTypeArguments() : null;
                Type subType = arrType != null ? arrType.getGenericComponentType() : null;
                Class listClass = null;
                if (typeList != null && typeList.length > 0) {
                    try{
                        listClass = (Class) typeList[0];
                    }catch(Exception e){
                        // A type argument that is not a plain Class, such as a wildcard or a
                        // nested generic, makes the cast fail and skips the field.
                        continue;
                    }
                }else if (subType != null)
                    listClass = subType instanceof Class ? (Class) subType : null;
                if(listClass!=null){
                    // An even count collects the collection field itself; an odd count instead
                    // collects what the element class yields, recursing with the same odd value,
                    // because count++ passes the value before incrementing.
                    if(count%2==0){
                        fList.add(fields[j]);
                    } else {
                        Field[] subFields = getSubFields(listClass,count++);
                        if(subFields!=null){
                            for(int i=0;i<subFields.length;i++)
                                fList.add(subFields[i]);
                        }
                    }
                }
            }
        }
        return list2Array(fList, Field.class);
        
    }
    
    
    /**
     * 生成压缩包的字节流
     * 
     * @param javaBean
     *            java bean 和 描述文件的属性
     * @return 获得zip包的字节流
     */
    @SuppressWarnings("rawtypes")
    public static byte[] getZipIreportFromBean(Object javaBean) {
        // 获得java bean class
        Class<?> beanClass = javaBean.getClass();
        // 主jrxml
        String jrxml = BeanToJrxmlUtil.getJrxmlFromBean(javaBean);
        // With count 2 only the even branch runs, giving the collection fields of javaBean's
        // runtime class; unlike getJrxmlFromBean, a collection or array bean is not switched to
        // its element class here.
        Field[] subfields = getSubFields(beanClass,2);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            ZipOutputStream zip = new ZipOutputStream(outputStream);
            zip.putNextEntry(new ZipEntry(beanClass.getSimpleName() + ".jrxml"));
            zip.write(jrxml.getBytes("UTF-8"));
            for(int i=0;i<subfields.length;i++){
                // sub jasper jrxml
                Type subType = subfields[i].getGenericType();
                // For a parameterized field the first type argument is the sub-report class;
                // otherwise the raw field type is passed on, and getJrxmlFromClass strips one
                // array level from it.
                Class subClass = subType instanceof ParameterizedType
                        ? (Class) ((ParameterizedType) subType).getActualTypeArguments()[0] : subfields[i].getType();
                String subJrxml = BeanToJrxmlUtil.getJrxmlFromClass(subClass);
                // Sub-report entries are named by the element class's simple name alone, inside a
                // "sub/" folder.
                zip.putNextEntry(new ZipEntry("sub/" + subClass.getSimpleName() + ".jrxml"));
                zip.write(subJrxml.getBytes("UTF-8"));
            }
            // close finishes the last entry and writes the zip directory into outputStream, which
            // must happen before toByteArray reads it.
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // If an IOException was caught, the bytes written up to that point are returned.
        return outputStream.toByteArray();
    }
    
}
