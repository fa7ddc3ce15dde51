/*
 * Exercises the report container end to end. Templates are loaded from a file path, jrxml text,
 * jrxml bytes, compiled report bytes and zip archives, then filled from beans and exported to PDF,
 * Excel, HTML and an on-screen viewer. Zip loading is checked against a temp folder under the
 * working directory by comparing its entry count before loading, after loading and after filling.
 * Output is verified by reading back the text of PDF page one.
 */
package com.talmeno.jasperreport;

import static org.junit.Assert.*;

import com.talmeno.jasperreport.app.IreportContainer;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The container is expected to unpack zip templates into this folder, so entry counts are
	 * taken here.
	 */
	static final File TEMP = new File(System.getProperty("user.dir"), "temp");

	/**
	 * A missing folder makes list return null, which is counted as zero entries.
	 */
	static int tempEntries() {
		String[] names = TEMP.list();
		return names == null ? 0 : names.length;
	}

	/**
	 * Arguments come in name/content pairs, so zip("a.txt", "x") yields one entry. A name ending
	 * in .png gets a 4x4 RGB PNG instead of text, so its paired value may be null.
	 */
	static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			if (namesAndTexts[i].endsWith(".png"))
				ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", zip);
			else
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	static String printed(IreportContainer irc) throws Exception {
		return Fixtures.pdfText(irc.getPdfAsBytes());
	}

	@Test
	public void loadsFromFileStringJrxmlBytesAndJasperBytesAndFills() throws Exception {
		File file = tmp.newFile("people.jrxml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(Fixtures.jrxml().getBytes("UTF-8"));
		out.close();
		IreportContainer irc = new IreportContainer();
		irc.generateByFile(file.getPath());
		// A list of two beans fills one detail row per bean, and the single parameter fills the
		// title.
		irc.setDataSource(new ArrayList<Object>(Arrays.asList(Fixtures.person("Ann", 30), Fixtures.person("Bob", 5))));
		irc.setParameter("title", "List");
		irc.fillReport();
		String text = printed(irc);
		assertTrue(text, text.contains("Title List") && text.contains("Ann is 30") && text.contains("Bob is 5"));
		// A fresh container fed a LinkedList shows that a list other than ArrayList is accepted.
		// No title parameter is set on this run.
		irc = new IreportContainer();
		irc.generateByFile(file.getPath());
		irc.setDataSource(new LinkedList<Object>(Arrays.asList(Fixtures.person("Ann", 30), Fixtures.person("Bob", 5))));
		irc.fillReport();
		assertTrue(printed(irc).contains("Bob is 5"));

		ByteArrayOutputStream jasper = new ByteArrayOutputStream();
		// Compiles the jrxml into serialized report bytes, giving a compiled template as the third
		// content form below.
		JasperCompileManager.compileReportToStream(new java.io.ByteArrayInputStream(Fixtures.jrxml().getBytes("UTF-8")), jasper);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("title", "One");
		// Each pass gives a new container jrxml text, then jrxml bytes, then compiled bytes. Each
		// is filled with a single bean, so the last check confirms no row from the earlier list
		// appears.
		for (Object content : new Object[] {Fixtures.jrxml(), Fixtures.jrxml().getBytes("UTF-8"), jasper.toByteArray()}) {
			irc = new IreportContainer();
			if (content instanceof String)
				irc.generateByContent((String) content);
			else
				irc.generateByContent((byte[]) content);
			irc.setDataSource(Fixtures.person("Cy", 7));
			irc.setParameters(parameters);
			irc.fillReport();
			text = printed(irc);
			assertTrue(text, text.contains("Title One") && text.contains("Cy is 7") && !text.contains("Ann"));
		}
	}

	@Test
	public void zipWithJrxmlInFolderAndItsImageLoadsAndTempIsGoneAfterFill() throws Exception {
		int before = tempEntries();
		// The image names logo.png without a folder, so it resolves only if the zip's rep folder
		// is unpacked next to the jrxml.
		String image = "<image><reportElement x=\"400\" y=\"0\" width=\"4\" height=\"4\"/><imageExpression><![CDATA[\"logo.png\"]]></imageExpression></image>";
		IreportContainer irc = new IreportContainer();
		irc.generateByContent(zip("rep/people.jrxml", Fixtures.JRXML.replace("IMAGE", image), "rep/logo.png", null));
		// Loading the zip leaves exactly one new entry in the temp folder.
		assertEquals(before + 1, tempEntries());
		irc.setDataSource(Fixtures.person("Ann", 30));
		irc.fillReport();
		// Filling removes the unpacked folder again, yet the fill still found the image.
		assertEquals(before, tempEntries());
		assertTrue(printed(irc).contains("Ann is 30"));
	}

	@Test
	public void zipWithoutJrxmlFailsAndLeavesNoTempFolder() throws Exception {
		int before = tempEntries();
		try {
			// The zip has one text entry and no jrxml, so loading must throw JRException and leave
			// nothing behind in temp.
			new IreportContainer().generateByContent(zip("readme.txt", "none"));
			fail();
		} catch (JRException e) {
			assertEquals(before, tempEntries());
		}
	}

	@Test
	public void exportsPdfExcelHtmlAndPreview() throws Exception {
		IreportContainer irc = new IreportContainer();
		irc.generateByContent(Fixtures.jrxml());
		irc.setDataSource(Fixtures.person("Ann", 30));
		irc.fillReport();
		File pdf = tmp.newFile("r.pdf"), xls = tmp.newFile("r.xls"), html = tmp.newFile("r.html");
		irc.saveAsPdf(pdf.getPath());
		assertTrue(Fixtures.pdfText(Files.readAllBytes(pdf.toPath())).contains("Ann is 30"));
		// ISO-8859-1 maps every byte to one char, so the raw PDF can be searched for script text.
		// The plain PDF holds no print call, while the printing variant embeds one.
		assertFalse(new String(irc.getPdfAsBytes(), "ISO-8859-1").contains("this.print"));
		byte[] printing = irc.getPdfAndPrintAsBytes();
		assertTrue(new String(printing, "ISO-8859-1").contains("this.print"));
		assertTrue(Fixtures.pdfText(printing).contains("Ann is 30"));

		irc.saveAsExcel(xls.getPath());
		HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls));
		assertEquals("Ann is 30", cellWith(book, "Ann"));
		irc.saveAsHtml(html.getPath());
		assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("Ann is 30"));

		// The viewer opens asynchronously, so frames are polled every 100 ms for up to 100 rounds,
		// about ten seconds, until a showing JasperViewer appears. It is disposed afterwards.
		irc.viewReport();
		JasperViewer viewer = null;
		for (int i = 0; i < 100 && viewer == null; i++) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames())
				if (frame instanceof JasperViewer && frame.isShowing())
					viewer = (JasperViewer) frame;
		}
		assertNotNull(viewer);
		viewer.dispose();
	}

	/**
	 * Returns the whole value of the first string cell on sheet one that starts with the prefix,
	 * or null; cells of other types are skipped.
	 */
	static String cellWith(HSSFWorkbook book, String start) {
		for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0))
			for (org.apache.poi.ss.usermodel.Cell cell : row)
				if (cell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING && cell.getStringCellValue().startsWith(start))
					return cell.getStringCellValue();
		return null;
	}
}
