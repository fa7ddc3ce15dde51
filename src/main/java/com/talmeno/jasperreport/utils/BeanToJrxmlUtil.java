/*
 * Builds JasperReports JRXML text from a Java bean's class by reflection, and separately rewrites
 * image paths inside finished JRXML. getJrxmlFromBean picks the class to describe (the element
 * type for a collection or array) and hands it to getJrxmlFromClass. That method joins three
 * parts: a fixed header carrying the class's simple name and a fresh UUID, a body from the
 * recursive getDatasetXmlFromClass, and a fixed set of empty page bands. The body holds, in order,
 * subDatasets for collection-typed fields, a field element for every field, and one
 * JRBeanCollectionDataSource variable per subDataset, with names optionally replaced by labels
 * from JavaBeanDescribeService. formatAllResPath runs on its own over JRXML text and copies each
 * referenced image file into a target directory.
 */
package com.talmeno.jasperreport.utils;

import com.talmeno.jasperreport.service.JavaBeanDescribeService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bean转换成Jrxml工具类
 */
public class BeanToJrxmlUtil {
   
    /**
     * 页面开头
     */
    private final static String JRXML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports http://jasperreports.sourceforge.net/xsd/jasperreport.xsd\" name=\"";
    private final static String JRXML_HEADER2 = "\" language=\"groovy\" pageWidth=\"612\" pageHeight=\"792\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\""
            + " topMargin=\"20\" bottomMargin=\"20\" uuid=\"";
    /**
     * Closes the root tag opened by the two constants above and defines a PdfField style using a
     * CJK PDF font with Identity-H encoding for report elements to refer to.
     */
    private final static String JRXML_HEADER3 = "\">\n"
            + "\t<property name=\"ireport.zoom\" value=\"1.0\"/>\n"
            + "\t<property name=\"ireport.x\" value=\"0\"/>\n"
            + "\t<property name=\"ireport.y\" value=\"0\"/>\n"
            +"\t<style name=\"PdfField\" fontName=\"宋体\"    pdfFontName=\"STSong-Light\" pdfEncoding=\"Identity-H\"/>\n";
            

    /**
     * xml模板页面
     */
    private final static String JRXML_PAGE = "\t<background>\n"
            + "\t\t<band splitType=\"Stretch\"/>\n"
            + "\t</background>\n"
            + "\t<title>\n"
            + "\t\t<band height=\"60\"/>\n"
            + "\t</title>\n"
            + "\t<pageHeader>\n"
            + "\t\t<band height=\"50\"/>\n"
            + "\t</pageHeader>\n"
            + "\t<columnHeader>\n"
            + "\t\t<band height=\"50\"/>\n"
            + "\t</columnHeader>\n"
            + "\t<detail>\n"
            + "\t\t<band height=\"166\" splitType=\"Stretch\"/>\n"
            + "\t</detail>\n"
            + "\t<pageFooter>\n"
            + "\t\t<band height=\"73\" splitType=\"Stretch\"/>\n"
            + "\t</pageFooter>\n"
            + "\t<summary>\n"
            + "\t\t<band height=\"42\" splitType=\"Stretch\"/>\n"
            + "\t</summary>\n" 
            + "</jasperReport>";

    /**
     * 生成UUID字符串
     * @return UUID字符串
     */
    private static String getUUID(){
    	// A new random value is drawn for the header and for each subDataset, so describing the
    	// same class twice gives different uuid attributes.
    	return UUID.randomUUID().toString();
    }
    
    /**
     * 获得javaBean对应的字段的xml
     * 
     * @param javaBean
     *            java bean
     * @return javaBean对应的字段xml
     */
    public static String getJrxmlFromBean(Object javaBean) {
        // javaBean must not be null. For a collection, the element type is taken from its first element.
        Class<?> clazz = javaBean.getClass();
        if(Collection.class.isAssignableFrom(clazz)){
            Collection<?> list = (Collection<?>)javaBean;
            // An empty collection, or a null first element, gives Object: a report with no fields.
            clazz = Object.class;
            if(!list.isEmpty() && list.iterator().next()!=null)
                clazz = list.iterator().next().getClass();
        } else {
            if(clazz.isArray()){
                clazz = clazz.getComponentType();
            }
        }
        return getJrxmlFromClass(clazz);
    }
    
    /**
     * 获得class对应的字段的xml
     * 
     * @param beanClass
     *            java bean类
     * @return javaBean对应的字段xml
     */
    public static String getJrxmlFromClass(Class<?> beanClass) {
        
        // Only one array level is stripped, so a Foo[][] class becomes Foo[] and its simple name
        // "Foo[]" is written into the name attribute.
        if (beanClass.isArray()){
            beanClass = beanClass.getComponentType();
        }
        
        
        StringBuilder header_sb = new StringBuilder(JRXML_HEADER);
        header_sb.append(beanClass.getSimpleName()).append(JRXML_HEADER2)
        		.append( getUUID() ).append(JRXML_HEADER3);

        
        String header=header_sb.toString();

        // 生成字段值
        String body = "";
        // Any reflection failure is printed and swallowed, leaving body empty, so the caller still
        // gets a report with header and bands but no fields or subDatasets.
        try {
            body = getDatasetXmlFromClass(beanClass);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // 组成整个字符串
        return header + body + JRXML_PAGE;

    }
    
    private static String getDatasetXmlFromClass(Class<?> beanClass) 
        throws SecurityException, IllegalArgumentException,
               NoSuchMethodException, IllegalAccessException,
               InvocationTargetException, ClassNotFoundException {
    	if(beanClass==null)
    		return "";
    	// The top-level call uses the fully qualified class name as the data source name for every
    	// description lookup, nested element classes included, and a one-tab indent; the overload
    	// below checks for exactly that one-character indent to decide whether to emit
    	// subDatasets.
    	return getDatasetXmlFromClass(beanClass.getName(),beanClass,"\t");
    }
    
    
    /**
     * Type.toString gives forms like "class java.lang.String", so the last token split at a space
     * outside the generic arguments is the name. Only int, float and long are boxed; other
     * primitives pass through unchanged.
     */
    private static String getClassNameFromType(Type type){
    	String retStr = "";
		String typeStr = type.toString();
		// The lookahead rejects a space that is followed by a '>' before any '<', that is a space
		// inside generic arguments, so "java.util.Map<java.lang.String, com.x.Item>" stays one
		// token while "class java.lang.String" splits into two.
		String[] names = typeStr.split(" (?![^<]*>)");
		if(names!=null&&names.length>0){
			retStr = names[names.length-1];
		}
		if("int".equals(retStr))
			retStr="java.lang.Integer";
		else if("float".equals(retStr))
			retStr="java.lang.Float";
		else if("long".equals(retStr))
			retStr="java.lang.Long";
		
		// 去掉泛型参数部分
		String regStr = "([^<>]+)<[^>]+>";
		// Strips the generic arguments, e.g. "java.util.Map<java.lang.String, com.x.Item>" becomes
		// "java.util.Map".
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(retStr);
		if(matcher.find()){
			retStr = matcher.group(1);
		}
		return retStr;
    }
    
    
    /**
     * 获得class对应的字段的xml
     * 
     * @param dataSourceName
     *            数据源名称
     * @param beanClass
     *            java bean类
     * @param prefixString
     *            行首缩进
     * @return javaBean对应的字段xml
     * @throws ClassNotFoundException 
     * @throws InvocationTargetException 
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     * @throws NoSuchMethodException 
     * @throws SecurityException 
     */
    private static String getDatasetXmlFromClass(String dataSourceName, Class<?> beanClass, String prefixString) 
        throws SecurityException, NoSuchMethodException, IllegalArgumentException,
               IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        
    	// If the class has no fields of its own or inherited, the superclass is tried with the
    	// same data source name and indent. Past Object the body is empty.
    	if(beanClass==null)
    		return "";
    	Field[] fields = BeanOperateUtil.getFiledsWithParent(beanClass);// 通过反射获得所有字段
        
        if (fields == null || fields.length < 1) { // 没有字段,继续获取超类的字段
           return getDatasetXmlFromClass(dataSourceName,beanClass.getSuperclass(),prefixString);
        }

        // 1 获得bean与描述的映射关系
    	HashMap<String, String> descriptionMap = JavaBeanDescribeService.getDescriptionMapOfClass(dataSourceName, beanClass);
        String fieldString = "";
        
        
        // java对象中的集合属性值
        ArrayList<String> parameterList = new ArrayList<String>();
        // 2 循环字段生成字符串
        for (int j = 0; j < fields.length; j++) {
            String name = fields[j].getName();// 字段名
            Type type = fields[j].getGenericType(); // 字段类型
            // Only at the top level (a one-tab indent) are collection fields turned into
            // subDatasets; the recursive call below passes two tabs, so collections inside element
            // classes become plain fields only. The brace-less if that follows is the whole body
            // of this one.
            if(type!=null && prefixString.length()==1)
            if (BeanOperateUtil.isCollectionClass(type)){
                
            	Class<?> subClass = null;
                if (type instanceof ParameterizedType) {
                    ParameterizedType listType = (ParameterizedType)type;
                    Type[] typeList = listType.getActualTypeArguments();
                    if(typeList!=null&&typeList.length>0){
                        try {
                            // A type argument that is not a plain Class, such as a wildcard in
                            // List<?> or a nested List<List<X>>, fails the cast and leaves
                            // subClass null, so the field gets no subDataset.
                            subClass=(Class<?>)typeList[0];
                        } catch (Exception e) {
                            subClass=null;
                        }
                    }
                } else if (type instanceof GenericArrayType) {
                    GenericArrayType arrType = (GenericArrayType)type;
                    Type subType = arrType.getGenericComponentType();
                    // Only a component that is a plain Class is accepted; components such as a
                    // type variable in T[] or List<X> in List<X>[] give null and no subDataset.
                    subClass = subType instanceof Class ? (Class<?>)subType : null;
                }
                
                if(subClass!=null){
                    Field[] subFields = BeanOperateUtil.getFiledsWithParent(subClass);
                    // An element class with no fields produces neither a subDataset nor a DS_
                    // variable.
                    if(subFields!=null&&subFields.length>0){
                        // A label is used only when the map has a non-empty value for the field
                        // name; a null map leaves every name as it is.
                        if (descriptionMap != null
                                && descriptionMap.containsKey(name)
                                && descriptionMap.get(name).length() > 0) {
                            name = descriptionMap.get(name);
                        }
                        // The possibly relabelled name is recorded so the variable loop below
                        // emits exactly one DS_ variable per emitted subDataset, in the same
                        // order.
                        parameterList.add(name);
                        fieldString += prefixString + "<subDataset name=\"" + name + "\" uuid=\""+ getUUID() +"\">\n";
                        // The recursion keeps the top-level data source name for label lookups and
                        // adds a tab, which both indents the nested fields and stops further
                        // subDatasets below this level.
                        fieldString += getDatasetXmlFromClass(dataSourceName,subClass,prefixString+"\t") ;
                        fieldString += prefixString + "</subDataset>\n";
                    }
                }
            }
        }
            
        // Every field, collections included, becomes a field element; a collection's class is its
        // raw type, e.g. java.util.List for List<Item>, after getClassNameFromType strips the
        // arguments.
        for (int j = 0; j < fields.length; j++) {
            String name = fields[j].getName();// 字段名
            Type type = fields[j].getGenericType(); // 字段类型
            
            String description = null;
            if (descriptionMap != null
                    && descriptionMap.containsKey(name)
                    && descriptionMap.get(name).length() > 0) {
                // With a label the field is named by the label and the Java field name moves into
                // fieldDescription; e.g. field amount with label Total gives name "Total" and
                // description "amount".
                description = name;
                name = descriptionMap.get(name);
            }
            
            fieldString += prefixString + "<field name=\"" + name 
                            + "\" class=\"" + getClassNameFromType(type) +"\">\n";
            
            if(description!=null && description.length()>0)
            	fieldString += prefixString + "\t" 
            				+ "<fieldDescription><![CDATA["+ description + "]]></fieldDescription>\n";
            
            fieldString += prefixString + "</field>\n";
            
        }
        
        for(String name:parameterList){
            // Each variable wraps the field of the same name, $F{name}, in a
            // JRBeanCollectionDataSource, and starts from a data source built over null before
            // that expression is evaluated.
            fieldString += prefixString + "<variable name=\"DS_" + name 
                            + "\" class=\"net.sf.jasperreports.engine.data.JRBeanCollectionDataSource\">\n";
            fieldString += prefixString + "\t<variableExpression><![CDATA[new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource($F{"
                            		+ name +"})]]></variableExpression>\n";
            fieldString += prefixString + "\t<initialValueExpression><![CDATA[new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource(null)]]></initialValueExpression>\n";
            fieldString += prefixString + "</variable>\n";
        }
        
        
        return fieldString;
    }
    
    /** 格式化资源路径
     * @param currentPath
     * @param originalPath
     * @param mode absolute|relative
     */
	private static String formatResPath(String currentPath,String originalPath,String mode){
		// Both strings must be non-null, since trim is called on each.
		currentPath=currentPath.trim();
		originalPath=originalPath.trim();
		
		
		// The greedy \S* pushes the match to the last / or \ in the path, so "C:\img\logo.png" or
		// "/srv/img/logo.png" yields "logo.png"; a path with no separator is used whole as the
		// file name.
		String regStr = "\\S*[/\\\\]([\\S]+)$";
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(originalPath);
		String fileName=originalPath;
		if(matcher.find()){
			fileName = matcher.group(1);//file full name
		}
			
		String newPath = currentPath + File.separator + fileName;
		// 如果文件不存在,需要复制文件到dir下
		File file = new File(newPath);

		// The copy runs only when currentPath holds no regular file of that name, so an existing
		// file with the same name is reused as it is. Sources starting with "http" are fetched
		// with copyFileFromUrl; all others are copied as local files.
		if(!file.exists() || !file.isFile()){
		    if (originalPath.startsWith("http"))
		        FileUtils.copyFileFromUrl(originalPath, newPath);
		    else
		        FileUtils.copyFile(originalPath, newPath);
		}
			
		// Any mode other than "absolute", null included, returns the bare file name, which is then
		// resolved against wherever the report is loaded from.
		if("absolute".equals(mode)){
			return newPath;
		} else {
			return fileName;
		}
	}
	
	public static String formatAllResPath(String jrxml,String currentPath,String mode){
		if(jrxml!=null){
			// Group 1 is the opening tag up to the quote, group 2 is the path, group 3 is the
			// closing part. Only a quoted path matches; an expression such as $P{...} is left as it is.
			String regStr = "(<imageExpression[^>]*>[\\s]*<!\\[CDATA\\[['\"])([^'\"]*)(['\"]\\]\\]>[\\s]*</imageExpression>)";
			Pattern pattern = Pattern.compile(regStr);
			Matcher matcher = pattern.matcher(jrxml);
			// appendReplacement copies the text between matches into sb and appendTail adds what
			// follows the last match, so everything outside the quoted image paths passes through
			// unchanged.
			StringBuffer sb = new StringBuffer();
			while(matcher.find()){
				// Each quoted image path triggers formatResPath, so a path that occurs several
				// times is checked for copying once per occurrence.
				String path = formatResPath(currentPath,matcher.group(2),mode);
				String replaceStr = matcher.group(1)+path+matcher.group(3);
				// Each backslash is doubled and the text is quoted for appendReplacement, so
				// "C:\a.png" is written as "C:\\a.png", an escaped backslash in the expression string.
				replaceStr = Matcher.quoteReplacement(replaceStr.replace("\\", "\\\\"));
				matcher.appendReplacement(sb, replaceStr);
			}
			
			matcher.appendTail(sb); 
			jrxml = sb.toString();
		}
		// A null jrxml is returned as null, with no files copied.
		return jrxml;
	}

}
