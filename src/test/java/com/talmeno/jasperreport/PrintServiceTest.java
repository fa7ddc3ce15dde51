/*
 * Checks the one-call static print service. Templates given as jrxml bytes, jrxml text or a file
 * path are filled with a bean or a list, with or without parameters. Results come back as PDF
 * bytes, print-enabled PDF bytes, compiled report bytes or Excel bytes. Output is verified by
 * reading PDF text, loading the compiled report or parsing the workbook.
 */
package com.talmeno.jasperreport;

import static org.junit.Assert.*;

import com.talmeno.jasperreport.service.IreportPrintService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oneCallPdfFromBytesXmlAndFile() throws Exception {
		byte[] template = Fixtures.jrxml().getBytes("UTF-8");
		ArrayList<Object> people = new ArrayList<Object>(Arrays.asList(Fixtures.person("Ann", 30), Fixtures.person("Bob", 5)));
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("title", "Staff");

		// Without a parameter map the title parameter is null, and the report's string
		// concatenation prints it as "Title null".
		String text = Fixtures.pdfText(IreportPrintService.getPdfBytes(template, people));
		assertTrue(text, text.contains("Title null") && text.contains("Ann is 30") && text.contains("Bob is 5"));
		assertTrue(Fixtures.pdfText(IreportPrintService.getPdfBytes(template, people, parameters)).contains("Title Staff"));

		// A single bean is accepted in place of a list. The print variant embeds a this.print
		// script, found by reading the bytes as ISO-8859-1.
		byte[] printing = IreportPrintService.getPdfAndPrintAsBytes(template, Fixtures.person("Cy", 7));
		assertTrue(new String(printing, "ISO-8859-1").contains("this.print") && Fixtures.pdfText(printing).contains("Cy is 7"));
		printing = IreportPrintService.getPdfAndPrintAsBytes(template, people, parameters);
		assertTrue(new String(printing, "ISO-8859-1").contains("this.print") && Fixtures.pdfText(printing).contains("Title Staff"));

		assertTrue(Fixtures.pdfText(IreportPrintService.getPdfBytesByXml(Fixtures.jrxml(), people)).contains("Bob is 5"));
		File file = tmp.newFile("people.jrxml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(template);
		out.close();
		// A template written to disk is loaded by path and filled from one bean.
		assertTrue(Fixtures.pdfText(IreportPrintService.getPdfBytesByFile(file.getPath(), Fixtures.person("Dee", 9))).contains("Dee is 9"));
	}

	@Test
	public void conventsToJasperAndToExcel() throws Exception {
		byte[] template = Fixtures.jrxml().getBytes("UTF-8");
		// The returned bytes deserialize to a JasperReport whose name comes from the jrxml's name
		// attribute.
		JasperReport report = (JasperReport) JRLoader.loadObject(new ByteArrayInputStream(IreportPrintService.conventToJasper(template)));
		assertEquals("people", report.getName());

		// The result is read as an .xls workbook whose first sheet carries the detail line.
		byte[] xls = IreportPrintService.conventToJrprint(template, Fixtures.person("Ann", 30));
		assertEquals("Ann is 30", ContainerTest.cellWith(new HSSFWorkbook(new ByteArrayInputStream(xls)), "Ann"));
	}
}
