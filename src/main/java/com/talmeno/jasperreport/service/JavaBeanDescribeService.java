/*
 * Produces and reads a plain field-description text for report beans. The getFieldListContent
 * methods write one line of the form ClassName.field=""; for each field, inherited ones included,
 * and then follow collection-typed fields into their element classes. importFieldListContent
 * parses the same format into the static dataSourceMap, keyed first by the first class name seen
 * and then by class and field. getDescriptionMapOfClass reads from that map. setDescriptionPath
 * imports every .properties file in a folder placed relative to the parent of the class root.
 */
package com.talmeno.jasperreport.service;

import com.talmeno.jasperreport.utils.BeanOperateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaBeanDescribeService {
	/**
	 * Only kept for the getter; the loading happens in setDescriptionPath.
	 */
	private String descriptionPath;

	/**
	 * Description：获取报表元数据字段文件
	 * javaBean：java的JavaBean对象或List集合
 */
	public static String getFieldListContentOfBean(Object javaBean){
		Class<?> classzz=javaBean.getClass();
		if(Collection.class.isAssignableFrom(classzz)){//集合:取首个元素的类,空集合或首个为null时没有字段
			Collection<?> list=(Collection<?>)javaBean;
			classzz=Object.class;
			if(!list.isEmpty()&&list.iterator().next()!=null)
				classzz=list.iterator().next().getClass();
		}else if(classzz.isArray()){//数组
			// An array class is replaced by its element type, so Order[] lists Order's fields.
			classzz=classzz.getComponentType();
		}
		return getFieldListContentOfClass(classzz);
	}
	/**
	 * Description：获取报表元数据字段文件
	 * classzz：JavaBean的Class对象，数组类型取其元素类型
	*/
	 public static String getFieldListContentOfClass(Class<?> classzz){
		 // A null class yields an empty description.
		 if(classzz==null)
			 return "";
		 //判断对象是否是集合类
		 if(!(classzz.isAssignableFrom(Collection.class)
				||classzz.isAssignableFrom(List.class)
				||classzz.isAssignableFrom(ArrayList.class))){
			// Array classes passed in directly are reduced to their element type here as well.
			if(classzz.isArray()){//数组
				classzz=classzz.getComponentType();
			}
		 }

		 Field[] fields=BeanOperateUtil.getFiledsWithParent(classzz);
	       String fieldString="";
	       String className=classzz.getName();
	       for(int j = 0; j <fields.length; j++){
	         String name = fields[j].getName();    // 获取属性的名字
	         // Example: class a.Order with fields id and items gives a.Order.id=""; followed by
	         // a.Order.items="";, each ending in \n\r. This is the format importFieldListContent
	         // reads back.
	         fieldString += className+"."+name+"=\"\";\n\r";
	       }
	       // This second pass runs after all of the class's own lines are written, so a nested
	       // element class's block follows its parent's block.
	       for(int j = 0; j <fields.length; j++){
	         //递归
    		 Type type= fields[j].getGenericType();  
    		 if(BeanOperateUtil.isCollectionClass(type)){
    			 Class<?> listClass=null;
    	         if(type instanceof ParameterizedType){ //参数化类型
    	        	 ParameterizedType listType = (ParameterizedType) type; 
    	        	 Type[] typeList=listType.getActualTypeArguments();
    	        	 if(typeList!=null&&typeList.length>0)
    	        		 try {
    	        			 // For List<Item>, the first type argument Item becomes the element
    	        			 // class. A wildcard or type variable is not a Class, so the cast
    	        			 // throws and that field is skipped.
    	        			 listClass=(Class<?>) typeList[0];
						} catch (Exception e) {
							continue;
						}
    	        	 
    	         }else if(type instanceof GenericArrayType){//泛型数组
    	        	 
    	        	 GenericArrayType arrType=(GenericArrayType)type;
    	        	 Type subType=arrType.getGenericComponentType();
    	        	 // Components that are not plain classes, such as type variables, give null
    	        	 // and are not followed.
    	        	 listClass=subType instanceof Class?(Class<?>)subType:null;
    	         }
    	         if(listClass!=null&&listClass!=classzz){//自身类型的集合字段已列出,不再递归
    	        	fieldString+= getFieldListContentOfClass(listClass);
    	         }
    		 }
	       }
		return fieldString;
	 }
	 
	 
	
	 /**累计字段中的Java字段解码器*/
	 private static HashMap<String, HashMap<String, HashMap<String, String>>> dataSourceMap =new HashMap<String,HashMap<String, HashMap<String, String>>>();
	 //导入文件解析，转换成字段描述字典
	 public static void importFieldListContent(String fieldListContent){
		 if(fieldListContent==null)
			return;
		 // Splitting on \n leaves any \r at the start of a line. Because the pattern is applied
		 // with find, a line such as \ra.Order.id="x"; still matches.
		 String [] lines = fieldListContent.split("\n");
		 // The greedy first group keeps everything before the last dot ahead of the equals sign.
		 // Example: a.Order.id="Order number"; gives class a.Order, field id and description Order
		 // number.
		 String regStr ="([\\S]+)[.]([\\S]+)[\\s]*\\=['\"]([^'\"]*)['\"][\\s]*;";
		 Pattern pattern = Pattern.compile(regStr);
			 
		 String dataSourceName=null;
		 if(lines!=null&&lines.length>0){
			 HashMap<String, HashMap<String, String>> objectMap=new HashMap<String,HashMap<String, String>> ();
			 for(int i=0;i<lines.length;i++){
				Matcher matcher =pattern.matcher(lines[i]);
				 if(matcher.find()){
					 String className=matcher.group(1);
					 String fieldName=matcher.group(2);
					 String discription=matcher.group(3);
					 // The class on the first matching line names the whole import, so a later
					 // import whose first class is the same replaces the earlier map entirely.
					 if(dataSourceName==null)
						 dataSourceName=className;
					 
					 HashMap<String, String> map=null;
					 if(objectMap.containsKey(className)){
						 map=objectMap.get(className);
						 map.put(fieldName,discription);
					 }else{
						 map=new HashMap<String, String> ();
						 map.put(fieldName,discription);
						 objectMap.put(className, map);
					 }
				}
			 }
			 // If no line matched, dataSourceName is still null and an empty map is stored under
			 // the null key.
			 dataSourceMap.put(dataSourceName,objectMap);
		 }
	 }
	 
	 /**
	  * Returns null when either the data source name or the class is unknown. Otherwise it returns
	  * the field-to-description map stored for that class.
	  */
	 public static HashMap<String, String> getDescriptionMapOfClass(String dataSourceName,Class<?> beanClass){
		 HashMap<String, HashMap<String, String>> objectMap=new HashMap<String,HashMap<String, String>> ();

		 if(dataSourceMap.containsKey(dataSourceName))
			 objectMap=dataSourceMap.get(dataSourceName);
		 String className=beanClass.getName();
		 HashMap<String, String> map=null;
		 if(objectMap.containsKey(className)){
			 map=objectMap.get(className);
		 }
		 return map;
	 }
	/**获取字段描述文件相对路径*/
	public String getDescriptionPath() {
		return descriptionPath;
	}
	/**设置字段描述文件路径:在class目录的相对路径*/
	public void setDescriptionPath(String descriptionPath) throws IOException {
		this.descriptionPath = descriptionPath;
		String dirPath =null;
		 try {
			 	// getResource("") gives the class root, and its parent is used as the base.
			 	// Example: .../target/classes leads to .../target plus the separator plus
			 	// descriptionPath.
			 	String classPath=getClass().getClassLoader().getResource("").getPath();
			 	String classPathDir = new File(classPath).getParent(); 
			 	classPath=new File(classPathDir).getAbsolutePath();
	        	dirPath=classPath+File.separator+descriptionPath;//class目录目录下的相对路径
	     	System.out.println("classDecriptePath ="+dirPath);
	    } catch (Exception e1) {
	     	// A missing class root ends the call without loading anything.
	     	System.out.println("\u83b7\u53d6\u4e0d\u5230\u63cf\u8ff0\u6587\u4ef6\u8def\u5f84\uff01");
	     	return;
	    } 
		 File root=new File(dirPath);
		 // A path that is not a directory loads nothing. Only regular files ending in .properties
		 // directly inside the folder are read, and subfolders are ignored.
		 if(root.isDirectory()){
			File[] filesOrDirs = root.listFiles();
			for(int i=0;i<filesOrDirs.length;i++){
				String charsetName="UTF-8";
				File f =filesOrDirs[i];
				if(!f.isFile())
					continue;
				//只解析.properties文件
				if(!f.getName().endsWith(".properties"))
					continue;
	            InputStream is =new FileInputStream(f);
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,charsetName));    // 指定读取文件的编码格式，以免出现中文乱码
	            String description = "";
	            String line = reader.readLine();
	            while (line != null) {
	                // Lines are rejoined with \n so that importFieldListContent can split them
	                // again.
	                description += line;
	                description += "\n";
	                line = reader.readLine();    // 一次读入一行数据
	            }
	            is.close();
	            reader.close();
	            // Each file is imported separately and keyed by its own first class name.
	            importFieldListContent(description);
			}
			
		 }
	}

}
