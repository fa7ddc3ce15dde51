/*
 * Covers building report material from Java beans. Jrxml templates are built from a bean,
 * collection, array or class, and a text field list gives each property as Class.field="" entries.
 * Field descriptions come from a properties folder or imported text. Zip archives hold a bean
 * template plus templates for element types, and image paths are rewritten into a resource folder.
 * Generated templates are compiled and filled from the same bean to prove they match its
 * properties.
 */
package com.talmeno.jasperreport;

import static org.junit.Assert.*;

import com.talmeno.jasperreport.Fixtures.Item;
import com.talmeno.jasperreport.Fixtures.Person;
import com.talmeno.jasperreport.service.IreportPrintService;
import com.talmeno.jasperreport.service.JavaBeanDescribeService;
import com.talmeno.jasperreport.utils.BeanToJrxmlUtil;
import com.talmeno.jasperreport.utils.BeanToZipIreportUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TemplateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pairs a scalar title with a list of Items, so the list gets a named subdataset whose name a
	 * description can replace.
	 */
	public static class Book {
		private String title;
		private List<Item> chapters = new ArrayList<Item>();
		public String getTitle() { return title; }
		public List<Item> getChapters() { return chapters; }
	}

	/**
	 * Holds a Map and a list of its own type; the tests expect the field list to stop after one
	 * level and the template to fill from an all-null instance.
	 */
	public static class Tree {
		private Map<String, Integer> counts;
		private List<Tree> children;
		public Map<String, Integer> getCounts() { return counts; }
		public List<Tree> getChildren() { return children; }
	}

	/**
	 * Compiles the jrxml and fills it with an empty parameter map and a one-element bean
	 * collection, so its fields must resolve against the bean.
	 */
	static JasperPrint fill(String jrxml, Object bean) throws Exception {
		JasperReport report = JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml.getBytes("UTF-8")));
		return JasperFillManager.fillReport(report, new HashMap<String, Object>(), new JRBeanCollectionDataSource(Arrays.asList(bean)));
	}

	/**
	 * Strips uuid attributes so templates generated in separate calls can be compared on structure
	 * alone.
	 */
	static String withoutUuids(String jrxml) {
		return jrxml.replaceAll("uuid=\"[^\"]*\"", "");
	}

	@Test
	public void templateFromBeanListArrayAndClassFillsFromTheBean() throws Exception {
		Person person = Fixtures.person("Ann", 30);
		String jrxml = BeanToJrxmlUtil.getJrxmlFromBean(person);
		// Primitive int and long appear as Integer and Long, and the inherited name is included.
		// The list property yields both a List field and a subDataset over Item's title with a DS_
		// variable.
		assertTrue(jrxml.contains("language=\"groovy\""));
		assertTrue(jrxml.contains("<field name=\"age\" class=\"java.lang.Integer\">"));
		assertTrue(jrxml.contains("<field name=\"id\" class=\"java.lang.Long\">"));
		assertTrue(jrxml.contains("<field name=\"name\" class=\"java.lang.String\">"));
		assertTrue(jrxml.contains("<field name=\"items\" class=\"java.util.List\">"));
		assertTrue(jrxml.contains("<subDataset name=\"items\""));
		assertTrue(jrxml.contains("<field name=\"title\" class=\"java.lang.String\">"));
		assertTrue(jrxml.contains("<variable name=\"DS_items\""));
		// The static serialVersionUID is excluded.
		assertFalse(jrxml.contains("serialVersionUID"));
		assertEquals(1, fill(jrxml, person).getPages().size());

		ArrayList<Person> list = new ArrayList<Person>(Arrays.asList(person));
		String fields = withoutUuids(jrxml);
		// A list, an array, an array class and a LinkedList of Person all give the same template
		// as the single bean, so the element type is what gets described.
		assertEquals(fields, withoutUuids(BeanToJrxmlUtil.getJrxmlFromBean(list)));
		assertEquals(fields, withoutUuids(BeanToJrxmlUtil.getJrxmlFromBean(new Person[] {person})));
		assertEquals(fields, withoutUuids(BeanToJrxmlUtil.getJrxmlFromClass(Person[].class)));
		assertEquals(fields, withoutUuids(BeanToJrxmlUtil.getJrxmlFromBean(new LinkedList<Person>(list))));
		// An empty list has no element to inspect, so no field is generated.
		assertFalse(BeanToJrxmlUtil.getJrxmlFromBean(new ArrayList<Person>()).contains("<field"));
		assertEquals(1, fill(BeanToJrxmlUtil.getJrxmlFromClass(Tree.class), new Tree()).getPages().size());
	}

	@Test
	public void fieldListOfBeanThenOfElementClass() {
		String text = JavaBeanDescribeService.getFieldListContentOfBean(Fixtures.person("Ann", 30));
		String p = Person.class.getName(), i = Item.class.getName();
		// Each entry reads Class.field=""; and entries are joined by "\n\r". The Item entries
		// follow the Person entry for items.
		assertTrue(text.contains(p + ".age=\"\";"));
		assertTrue(text.contains(p + ".name=\"\";"));
		assertTrue(text.indexOf(p + ".items=\"\";") < text.indexOf(i + ".title=\"\";"));
		assertEquals(text, JavaBeanDescribeService.getFieldListContentOfClass(Person.class));
		assertEquals(text, JavaBeanDescribeService.getFieldListContentOfBean(new LinkedList<Person>(Arrays.asList(Fixtures.person("Ann", 30)))));
		// An empty collection yields the empty string.
		assertEquals("", JavaBeanDescribeService.getFieldListContentOfBean(new ArrayList<Person>()));
		String t = Tree.class.getName();
		// Tree's list of Tree is not expanded again, so only its two entries appear; the Map is
		// listed as an ordinary field.
		assertEquals(t + ".counts=\"\";\n\r" + t + ".children=\"\";\n\r", JavaBeanDescribeService.getFieldListContentOfClass(Tree.class));
	}

	@Test
	public void descriptionsFromTextAndFromPropertiesFolderNameTheFields() throws Exception {
		String b = Book.class.getName(), i = Item.class.getName();
		// The empty resource name resolves to the test classes root, and its parent holds the
		// descriptions folder.
		File classes = new File(getClass().getClassLoader().getResource("").getPath());
		File folder = new File(classes.getParentFile(), "descriptions");
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, "book.properties"));
		out.write((b + ".title=\"Book title\";\n").getBytes("UTF-8"));
		out.close();
		// The path is set on a new instance but is read by the static lookups below.
		new JavaBeanDescribeService().setDescriptionPath("descriptions");
		// The lookup takes the root class name and the class to describe, and returns property
		// name to description.
		assertEquals("Book title", JavaBeanDescribeService.getDescriptionMapOfClass(b, Book.class).get("title"));

		// The generated list is edited to give every field a description and then imported.
		String text = JavaBeanDescribeService.getFieldListContentOfClass(Book.class)
				.replace(b + ".title=\"\"", b + ".title=\"Name\"")
				.replace(b + ".chapters=\"\"", b + ".chapters=\"Parts\"")
				.replace(i + ".title=\"\"", i + ".title=\"Heading\"");
		JavaBeanDescribeService.importFieldListContent(text);
		// The imported Item description is found under the Book name it was listed with.
		assertEquals("Heading", JavaBeanDescribeService.getDescriptionMapOfClass(b, Item.class).get("title"));
		Book book = new Book();
		book.title = "Java";
		book.chapters.add(new Item("one"));
		String jrxml = BeanToJrxmlUtil.getJrxmlFromBean(book);
		// The description becomes the field name and the property name goes into fieldDescription.
		// The fill below still succeeds with a field named Name, so the bean value is read by that
		// description.
		assertTrue(jrxml.contains("<field name=\"Name\" class=\"java.lang.String\">\n\t\t<fieldDescription><![CDATA[title]]>"));
		// The subdataset and its DS_ variable take the list's description as well.
		assertTrue(jrxml.contains("<subDataset name=\"Parts\""));
		assertTrue(jrxml.contains("<field name=\"Heading\""));
		assertTrue(jrxml.contains("<variable name=\"DS_Parts\""));
		assertEquals(1, fill(jrxml, book).getPages().size());
	}

	@Test
	public void zipHoldsBeanAndElementTemplatesAndPrints() throws Exception {
		Person person = Fixtures.person("Ann", 30);
		// The zip holds the root bean's template at top level and the element type's template
		// under sub/, in that order.
		byte[] zip = BeanToZipIreportUtil.getZipIreportFromBean(person);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		List<String> names = new ArrayList<String>();
		String itemJrxml = null;
		// Entries are read in order; the Item entry is read whole through a Scanner whose \A
		// delimiter matches only the start of input.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
			if (e.getName().endsWith("Item.jrxml"))
				itemJrxml = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		assertEquals(Arrays.asList("Person.jrxml", "sub/Item.jrxml"), names);
		assertTrue(itemJrxml.contains("name=\"Item\"") && itemJrxml.contains("<field name=\"title\""));
		// The zip bytes go straight to the print service, and only the PDF header is checked.
		assertTrue(new String(IreportPrintService.getPdfBytes(zip, person), "ISO-8859-1").startsWith("%PDF"));
	}

	/**
	 * Builds a minimal image element whose expression is a quoted literal path.
	 */
	static String image(String path) {
		return "<image><imageExpression><![CDATA[\"" + path + "\"]]></imageExpression></image>";
	}

	@Test
	public void imagePathsAreCopiedOrDownloadedIntoFolder() throws Exception {
		File from = tmp.newFile("a.png"), folder = tmp.newFolder("res");
		Files.write(from.toPath(), "local".getBytes());
		// An expression that is a parameter, not a string literal, must come out unchanged.
		String parameter = "<image><imageExpression><![CDATA[$P{IMAGE}]]></imageExpression></image>";
		String jrxml = "<x>" + image(from.getPath()) + image("http://127.0.0.1:PORT/img/b.png") + parameter + "</x>";
		// Port 0 lets the system pick a free port; PORT in the jrxml is replaced once the real
		// port is known.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Echoes the request path, so the downloaded file shows which URL was fetched.
				byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			jrxml = jrxml.replace("PORT", "" + server.getAddress().getPort());
			String res = folder.getPath() + File.separator;
			// In absolute mode each literal path becomes folder plus separator plus file name. The
			// local file is copied and the URL downloaded into the folder.
			assertEquals("<x>" + image(res + "a.png") + image(res + "b.png") + parameter + "</x>",
					BeanToJrxmlUtil.formatAllResPath(jrxml, folder.getPath(), "absolute"));
			assertEquals("local", new String(Files.readAllBytes(new File(folder, "a.png").toPath())));
			assertEquals("served /img/b.png", new String(Files.readAllBytes(new File(folder, "b.png").toPath())));

			// The source changes before the relative run, yet afterwards the folder's a.png still
			// holds the first content.
			Files.write(from.toPath(), "changed".getBytes());
			assertEquals("<x>" + image("a.png") + image("b.png") + parameter + "</x>",
					BeanToJrxmlUtil.formatAllResPath(jrxml, folder.getPath(), "relative"));
			assertEquals("local", new String(Files.readAllBytes(new File(folder, "a.png").toPath())));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}
}
