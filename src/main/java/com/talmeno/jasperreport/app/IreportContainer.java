/*
 * Wraps one JasperReports report through its lifecycle. A generate method compiles or loads a
 * template into jasperReport. setDataSource and setParameter or setParameters supply the bean rows
 * and the parameter map. fillReport combines them into jasperPrint, and the save and get methods
 * export that print to Excel, PDF, HTML or a viewer window. Calls must follow that order, because
 * exporters read jasperPrint and fillReport reads jasperReport, parameters and dataSource. A
 * zipped template is unpacked into a per-call temporary folder whose path waits in dirForDel until
 * fillReport, deleteTempDir or finalize removes it.
 */
package com.talmeno.jasperreport.app;

import com.talmeno.jasperreport.utils.BeanToJrxmlUtil;
import com.talmeno.jasperreport.utils.FileTypeUtils;
import com.talmeno.jasperreport.utils.FileUtils;
import com.talmeno.jasperreport.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

/**
 * jasperreport 代码生成jasperprint示例类
 */
public class IreportContainer{

	
	/**
	 * Filled result. fillReport builds it only while it is still null, so a second fill on the
	 * same instance keeps the first print.
	 */
	private  JasperPrint jasperPrint = null;
	private  JasperReport jasperReport= null;
	/**
	 * Bean rows for the fill; this stays null until setDataSource is called.
	 */
	@SuppressWarnings("rawtypes")
	private JRBeanCollectionDataSource dataSource ;
	/**
	 * Starts empty and grows through setParameter. setParameters replaces the whole map with the
	 * caller's instance instead of merging into it.
	 */
	private HashMap<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Unzip folder that has to outlive compilation, since the rewritten template points at
	 * resources inside it. It is null when there is nothing to delete.
	 */
	private String dirForDel=null;
	/**
	 * 判断是否是集合类
	 */
	private static boolean isCollectionClass(Object data) {
		if(data==null)
			return false;
		Type type=data.getClass();
		if(type==null)
			return false;
		String typeStr=type.toString();
		// Besides instanceof Collection, the runtime class name is matched by prefix, so class
		// java.util.ArrayList and any class whose name starts with one of these strings count as
		// collections.
		if(data instanceof Collection
				||typeStr.startsWith("class java.util.Collection")
				||typeStr.startsWith("class java.util.List")
				||typeStr.startsWith("class java.util.ArrayList")
				||typeStr.startsWith("class java.util.Set")
				||typeStr.startsWith("class java.util.Map")
				||typeStr.startsWith("class java.util.SortedSet")
				||typeStr.startsWith("class java.util.SortedMap")
			)
			return true;
		else
			return false;
	}
	
	 /**根据jrxml文件创建报表*/
	  public void generateByFile(String fileName) throws JRException {
		  jasperReport = JasperCompileManager.compileReport(fileName);
	  } 
	  /**根据jrxml字符串获取报表*/
	  public void generateByContent(String fileContent) throws JRException, UnsupportedEncodingException{
		  // The text is encoded as UTF-8 bytes because the compiler reads a byte stream.
		  ByteArrayInputStream inputStream = new ByteArrayInputStream(fileContent.getBytes("UTF-8"));
		  jasperReport = JasperCompileManager.compileReport(inputStream);
	  }
	  
	  /**
	   * Builds the path without creating the folder. Example: with user.dir /work and separator /,
	   * the result is /work/temp/ plus a random UUID plus /. The trailing separator lets callers
	   * append a file name directly, as generateByContent does with zipFile.zip.
	   */
	  public String getExportDir(){
		  UUID uuid=UUID.randomUUID(); 
		  String DS = File.separator ;
		  String subPath=DS+"temp"+DS+uuid+DS;
		  String projectPath = System.getProperty("user.dir");
		  String folderPath=projectPath+subPath;
		  return folderPath;
	  }
	  
	  /**
	   * Checks the plain files directly in path first and returns the first name ending with
	   * xmlSuffix. Subdirectories are queued in listing order, and each one is searched fully,
	   * recursively, before the next. Returns null when no level holds a match.
	   */
	  private File findXmlFile(String  path,String xmlSuffix){
		  LinkedList<File> list = new LinkedList<File>();
		  File dir =new File(path);
		  File[] files = dir.listFiles();
		  for(int i = 0;i < files.length;i ++){
			  if(files[i].isDirectory())
				  list.add(files[i]);
			  else{
				  if(files[i].getName().endsWith(xmlSuffix))
					  return files[i];
			  }
		  }
		  File tmp;
		  do{
			  // An empty queue means every subdirectory was searched without a match.
			  if(list.isEmpty()) return null;
			  tmp=list.removeFirst();//首个目录
			  tmp = findXmlFile(tmp.getPath(),xmlSuffix);//再次查找该目录
		  }while(tmp==null || !tmp.getName().endsWith(xmlSuffix));//直到找到xmlSuffix文件
		  return tmp;
	  }
	  /**删除临时文件*/
	  public void deleteTempDir(){
		  // Clearing the field afterwards means repeated calls, such as fillReport followed by
		  // finalize, delete the folder only once.
		  if(dirForDel!=null){
			  FileUtils.delFolder(dirForDel);
			  dirForDel=null;
		  }
	  }
	  /**
	   * Garbage collection removes the folder when the instance was never filled.
	   */
	  @Override
	  public void finalize(){
		  deleteTempDir();
	  }


	  /**根据jrxml输入流或jasper输入流获取报表*/
	  public void generateByContent(byte[] bytesSteam) throws JRException, IOException {
		  // Three routes. A zip archive is unpacked, its first .jrxml is found, resource paths are
		  // rewritten, and the result is compiled. Other bytes are first loaded as a compiled
		  // .jasper object, and if that fails they are compiled as jrxml.
		  ByteArrayInputStream inputStream=null;
		  if(FileTypeUtils.isZip(bytesSteam)){
			  /**先解压文件*/
			  String exportDir =getExportDir();
			  FileUtils.newFolder(exportDir);//创建临时目录
			  // exportDir already ends with a separator, so this names zipFile.zip inside the new
			  // folder.
			  File zipFile=new File(exportDir+"zipFile.zip");
			//写临时文件
			  FileOutputStream  outputStream = new FileOutputStream(zipFile);
			  
			  //写流
			    int read=0;
			    byte[] bytes = new byte[1024];
			    inputStream=new ByteArrayInputStream(bytesSteam);
			    while((read=inputStream.read(bytes))!=-1){
			     outputStream.write(bytes, 0, read);
			    }
			    inputStream.close();
			    outputStream.close();
			  
			  //进行解压
			    ZipUtil.unZipFiles(zipFile, exportDir);
			  
			  //查找xmlfile文件获取jxmlfile文件对象
			  File jrxmlFile=null;
			  // Any failure during the search, such as an unreadable directory, counts as finding
			  // nothing.
			  try {
				  jrxmlFile = findXmlFile(exportDir,".jrxml");
			  } catch (Exception e) {
				  jrxmlFile=null;
			  }
			  //判断是否数据存在
			  if(jrxmlFile==null || !jrxmlFile.isFile()){
				  // The folder is removed here because dirForDel is not yet set, so nothing else
				  // would delete it.
				  FileUtils.delFolder(exportDir);
				  throw new JRException("\u6587\u4ef6\u5305\u5185\u6ca1\u6709\u627e\u5230jrxml\u6587\u4ef6\uff01");
			  }
			  //把解压后的文件路径改为文件绝对路径
			  String jrxml = FileUtils.getFileText(jrxmlFile.getAbsolutePath(),"UTF-8");
			   // The jrxml's own folder is passed as the base, so references resolve inside the
			   // unpacked tree whatever the working directory is.
			   jrxml = BeanToJrxmlUtil.formatAllResPath(jrxml,jrxmlFile.getParent(),"absolute");
		 	  inputStream=new ByteArrayInputStream(jrxml.getBytes("UTF-8"));
		 	 try {
		 		 jasperReport =JasperCompileManager.compileReport(inputStream);
		 	 } catch (JRException e) {
		 		 FileUtils.delFolder(exportDir);
		 		 throw e;
		 	 }
		 	 inputStream.close();
		 	 // Set only after a successful compile, so the folder stays until fillReport,
		 	 // deleteTempDir or finalize.
		 	 dirForDel=exportDir;
		  }else{
			  try {
				  inputStream=new ByteArrayInputStream(bytesSteam);
				  // JRLoader deserializes a compiled report. Bytes that are jrxml text make it
				  // throw JRException, which sends control to the compile branch below.
				  jasperReport=(JasperReport) JRLoader.loadObject(inputStream);
				  inputStream.close();
			  }catch (JRException e) {//转jrxml流转换
				  inputStream=new ByteArrayInputStream(bytesSteam);
					jasperReport =JasperCompileManager.compileReport(inputStream);
				  inputStream.close();
			  }
		  }
	  }

	//设置数据源
	 public  void setDataSource(Object dataObject) throws JRException{
		// A single non-collection object becomes a one-row source, so one bean fills exactly one
		// detail record.
		if(isCollectionClass(dataObject))
			 this.dataSource=new JRBeanCollectionDataSource((Collection<?>)dataObject);
		else
		 {
			ArrayList<Object> list=new ArrayList<Object>();
			list.add(dataObject);
			this.dataSource = new JRBeanCollectionDataSource(list);
		 }

	  }
	  
		 /**
		  * 设置参数的值 
		  */
		 public void setParameter(String key,String value) 
		 {  
		    // Only String values enter through here, while setParameters accepts any Object
		    // values.
		    this.parameters.put(key,value);  
		 } 
		 public void setParameters(HashMap<String, Object> variableMap){
			 this.parameters=variableMap;
		 }
		 /**
		  * 填充报表 
		  */
		 public void fillReport() throws JRException 
		 {  
		    // Filling is skipped once a print exists, so data or parameters changed after the
		    // first fill do not reach later exports.
		    if (jasperPrint==null) 
		    {  
		    	jasperPrint = JasperFillManager.fillReport(jasperReport,parameters,dataSource);  
		    }
		    // The unzip folder is removed after filling, whether or not this call filled anything.
		    deleteTempDir();
		  }  

		 /**另存为excel*/
		 public void saveAsExcel(String exportPath) throws JRException {  
			 // Writes the whole print to one sheet without a forced white background. fillReport
			 // must have run first so that jasperPrint is set.
			 @SuppressWarnings("deprecation")  
		     JRXlsExporter exporter = new JRXlsExporter();  
		     exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);  
		     // 不按每页一个sheet导出  
		     exporter.setParameter( JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);  
		     // 不设置白色背景  
		     exporter.setParameter(JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);  
		     // 设置输出文件参数  
		     exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, exportPath);  
		     exporter.exportReport();  
		 } 
		
		 /**另存为PDF*/
		 public void saveAsPdf(String exportPath) throws JRException {  
			 // 导出PDF文件 
		     JRPdfExporter exporter = new JRPdfExporter();  
		     exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);  
		     // 关闭压缩    
		     exporter.setParameter(JRPdfExporterParameter.IS_COMPRESSED, Boolean.FALSE);  
		     // 指定中文字体  
		     HashMap<String, String> fontMap=new HashMap<String, String>();
		     // The font name and encoding reach the exporter through FONT_MAP. getPdfAsBytes and
		     // getPdfAndPrintAsBytes repeat the same pair, so a change belongs in all three.
		     fontMap.put("pdfFontName", "STSong-Light"); 
		     fontMap.put("pdfEncoding", "UniGB-UCS2-H"); 
		     exporter.setParameter(JRExporterParameter.FONT_MAP, fontMap);  
		     // 设置输出文件参数  
		     exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, exportPath);  
		     exporter.exportReport(); 
		 }
		 
		 
		 
		 /**获得PDF格式的字节数组*/
		 public byte[] getPdfAsBytes() throws JRException {  
			 // 导出PDF文件 
		     JRPdfExporter exporter = new JRPdfExporter();  
		     exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);  
		     // 关闭压缩    
		     exporter.setParameter(JRPdfExporterParameter.IS_COMPRESSED, Boolean.FALSE);  
		     // 指定中文字体  
		     HashMap<String, String> fontMap=new HashMap<String, String>();
		     fontMap.put("pdfFontName", "STSong-Light"); 
		     fontMap.put("pdfEncoding", "UniGB-UCS2-H"); 
		     exporter.setParameter(JRExporterParameter.FONT_MAP, fontMap);  
		     // Exports to memory instead of to a file. The bytes are copied out before close,
		     // which has no effect on a ByteArrayOutputStream anyway.
		     ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		     exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,outStream);
		     exporter.exportReport();  
		     byte[] retBtye=outStream.toByteArray() ;
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		     return retBtye;
		 }
		 
		 
		 /**获得PDF格式的字节数组并打印*/
		 public byte[] getPdfAndPrintAsBytes() throws JRException {  
			 // 导出PDF文件 
		     JRPdfExporter exporter = new JRPdfExporter();  
		     exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);  
		     // 关闭压缩    
		     exporter.setParameter(JRPdfExporterParameter.IS_COMPRESSED, Boolean.FALSE);  
		     // 指定中文字体  
		     HashMap<String, String> fontMap=new HashMap<String, String>();
		     fontMap.put("pdfFontName", "STSong-Light"); 
		     fontMap.put("pdfEncoding", "UniGB-UCS2-H"); 
		     exporter.setParameter(JRExporterParameter.FONT_MAP, fontMap);  
		     ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		     exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,outStream);
		     // This script is embedded in the PDF, and a viewer that runs document JavaScript asks
		     // to print with these options when it opens the document.
		     String js="this.print({bUI: false,bSilent: false,bShrinkToFit: true});\r\n";
		     exporter.setParameter(JRPdfExporterParameter.PDF_JAVASCRIPT,js);
		     exporter.exportReport();  
		     byte[] retBtye=outStream.toByteArray() ;
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		     return retBtye;
		 }
		
		
		 /**另存为Html*/
		 public void saveAsHtml(String exportPath) throws JRException {  
			 // 导出Html文件 
		     JRExporter exporter =new JRHtmlExporter();
		     // 设置输出文件参数   
		     exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, exportPath);  
		     exporter.setParameter(JRExporterParameter.JASPER_PRINT,jasperPrint);  
		     exporter.exportReport();
		 } 
			 
		 /**预览报表*/
		 public void viewReport()  
		 {  
			 
		  // The false argument keeps closing the viewer window from exiting the JVM.
		  JasperViewer.viewReport(jasperPrint,false);  
		 }  
		 
		 


}
