/*
 * Reads text out of DOM elements. Each method passes a null element through as null, so chained
 * lookups such as getChildValue need no null checks of their own.
 */
package com.ellatra.yupooj.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers. A null element gives null.
 */
public class XMLUtilities {

	/**
	 * @param element
	 * @return the text content of the element, or null
	 */
	public static String getValue(Element element) {
		if (element == null) {
			return null;
		}
		return element.getTextContent();
	}

	/**
	 * @param element
	 * @param name
	 * @return the text content of the first child element with that name, or
	 *         null
	 */
	public static String getChildValue(Element element, String name) {
		return getValue(getChild(element, name));
	}

	/**
	 * @param element
	 * @param name
	 * @return the first child element with that name, or null
	 */
	public static Element getChild(Element element, String name) {
		if (element == null) {
			return null;
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are searched, by exact tag name, and the first match wins; the
			// instanceof test skips text and comment nodes.
			if (n instanceof Element && name.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
