/*
 * Shared test data: a small bean hierarchy with a nested list and a static constant, a factory
 * that fills it, and a report template. The template prints a title parameter and one name/age
 * line per bean. A PDF text reader lets tests check what was printed.
 */
package com.talmeno.jasperreport;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Beans and a report that the tests share. */
public class Fixtures {

	public static class Item {
		private String title;
		public Item(String title) { this.title = title; }
		public String getTitle() { return title; }
	}

	/**
	 * Base keeps name private, so in a Person the name is an inherited property rather than a
	 * declared field.
	 */
	public static class Base {
		private String name;
		public String getName() { return name; }
	}

	public static class Person extends Base {
		/**
		 * A static field that template generators must skip; tests assert it never appears in
		 * their output.
		 */
		private static final long serialVersionUID = 1L;
		private int age;
		private long id;
		/**
		 * Each Person starts with an empty list; person() adds one Item so element types have a
		 * sample.
		 */
		private List<Item> items = new ArrayList<Item>();
		public int getAge() { return age; }
		public long getId() { return id; }
		public List<Item> getItems() { return items; }
	}

	/**
	 * Person cannot reach Base's private name through its own type, so the cast to Base is used.
	 * Nested classes of one top-level class may access each other's private members.
	 */
	public static Person person(String name, int age) {
		Person p = new Person();
		((Base) p).name = name;
		p.age = age;
		p.items.add(new Item("book"));
		return p;
	}

	/** A report that prints the title parameter, then each person's name and age; IMAGE is replaced by an image element or nothing. */
	public static final String JRXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"people\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">\n"
			+ "<parameter name=\"title\" class=\"java.lang.String\"/>\n"
			+ "<field name=\"name\" class=\"java.lang.String\"/>\n"
			+ "<field name=\"age\" class=\"java.lang.Integer\"/>\n"
			+ "<title><band height=\"30\">IMAGE<textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
			+ "<textFieldExpression><![CDATA[\"Title \" + $P{title}]]></textFieldExpression></textField></band></title>\n"
			+ "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
			+ "<textFieldExpression><![CDATA[$F{name} + \" is \" + $F{age}]]></textFieldExpression></textField></band></detail>\n"
			+ "</jasperReport>";

	/**
	 * With the placeholder removed, the title band holds only the title text field.
	 */
	public static String jrxml() {
		return JRXML.replace("IMAGE", "");
	}

	/**
	 * Only page one is read; page numbers for the reader start at 1.
	 */
	public static String pdfText(byte[] pdf) throws IOException {
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}
}
