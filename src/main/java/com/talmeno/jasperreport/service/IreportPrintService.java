/*
 * Static helpers that turn a template plus data into output bytes in one call. Most create a fresh
 * IreportContainer per call and drive it in the order it needs: load the template, set the data,
 * optionally set parameters, fill, then export. No state is shared between calls. The two convent
 * methods call JasperReports directly instead, either compiling jrxml to compiled report bytes, or
 * compiling, filling with one bean and exporting to Excel bytes.
 */
package com.talmeno.jasperreport.service;

import com.talmeno.jasperreport.app.IreportContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRXlsExporter;

public class IreportPrintService {
	 /**获取报表的pdf预览文件字节数组*/
	 public static byte[] getPdfBytes(byte[] teamplateContent,Object data) throws JRException, IOException{
		 // Delegates with a null parameter map, which setParameters installs in place of the
		 // container's empty map.
		 return getPdfBytes(teamplateContent, data, null);
		 
	 }
	 /**获取报表的pdf预览文件字节数组*/
	 public static byte[] getPdfBytes(byte[] teamplateContent,Object data,HashMap parametersmap) throws JRException, IOException{
		 // The template bytes may be a zip, a compiled report or jrxml. A zip's temporary folder
		 // is deleted inside fillReport.
		 IreportContainer irc=new IreportContainer();
			 //解析jrxml文件
		 irc.generateByContent(teamplateContent); 
			 //设置数据并填充报表
		 irc.setDataSource(data);
		 irc.setParameters(parametersmap);
		 irc.fillReport();
		 return irc.getPdfAsBytes();
	 }
	 
	 public static byte[] getPdfAndPrintAsBytes(byte[] teamplateContent,Object data) throws JRException, IOException{
		 // Unlike the three-argument overload, this keeps the container's own empty parameter map.
		 IreportContainer irc=new IreportContainer();
			 //解析jrxml文件
		 irc.generateByContent(teamplateContent); 
			 //设置数据并填充报表
		 irc.setDataSource(data);
		 irc.fillReport();
		 return irc.getPdfAndPrintAsBytes();
	 }
	 
	 public static byte[] getPdfAndPrintAsBytes(byte[] teamplateContent,Object data,HashMap parametersmap) throws JRException, IOException{
		 IreportContainer irc=new IreportContainer();
			 //解析jrxml文件
		 irc.generateByContent(teamplateContent); 
			 //设置数据并填充报表
		 irc.setDataSource(data);
		 irc.setParameters(parametersmap);
		 irc.fillReport();
		 return irc.getPdfAndPrintAsBytes();
	 }
	 
	//根据jrxml字符串获取报表字节数组
	 public static byte[] getPdfBytesByXml(String xml,Object data) throws JRException, UnsupportedEncodingException{
		 // The string is compiled as UTF-8 jrxml. No zip or compiled-report detection happens on
		 // this path.
		 IreportContainer irc=new IreportContainer();
		 //解析jrxml文件
		 irc.generateByContent(xml); 
		 irc.setDataSource(data);
		 irc.fillReport();
		 return irc.getPdfAsBytes();
	 }
	//根据jrxml文件获取报表字节数组
	 public static byte[] getPdfBytesByFile(String filePath,Object data) throws JRException, UnsupportedEncodingException{
		 // filePath is handed to the compiler as a jrxml file name.
		 IreportContainer irc=new IreportContainer();
		 //解析jrxml文件
		 irc.generateByFile(filePath); 
		 irc.setDataSource(data);
		 irc.fillReport();
		 return irc.getPdfAsBytes();
	 }
	 
	 /**转换成编译字节数组*/
	public static byte[] conventToJasper(byte[] jrxmlBytes) throws JRException{
		ByteArrayInputStream inputStream =new ByteArrayInputStream(jrxmlBytes);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Compiles to a serialized report in memory, which IreportContainer's byte-array loader
		// can later read back through JRLoader.
		JasperCompileManager.compileReportToStream(inputStream,outputStream);
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream.toByteArray();
	}
	/**转换成excel导出字节数组*/
	public static byte[] conventToJrprint(byte[] jrxmlBytes,Object dataSourceBean) throws JRException, IOException{
		ByteArrayInputStream inputStream =new ByteArrayInputStream(jrxmlBytes);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		JasperCompileManager.compileReportToStream(inputStream,outputStream);
		inputStream.close();
		
		// The compiled bytes become the fill input, so the report is deserialized back from this
		// stream.
		inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		ArrayList<Object> list=new ArrayList<Object>();
		// dataSourceBean is always wrapped as the only element, so a collection passed here
		// becomes one row, not many.
		list.add(dataSourceBean);
		JRBeanCollectionDataSource dataSource = new JRBeanCollectionDataSource(list);
		JasperPrint jasperPrint = JasperFillManager.fillReport(inputStream,null,dataSource);
		outputStream.close();
		
		
		// No exporter options are set here, unlike saveAsExcel.
		JRXlsExporter exporter = new JRXlsExporter();
		outputStream = new ByteArrayOutputStream();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,outputStream);
		exporter.exportReport();
		return outputStream.toByteArray();
	}

}
