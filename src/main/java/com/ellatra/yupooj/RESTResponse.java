package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.XMLUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The envelope of a REST answer:
 * <code>&lt;rsp stat="ok"&gt;BODY&lt;/rsp&gt;</code> or
 * <code>&lt;rsp stat="fail"&gt;&lt;err code="" msg=""/&gt;&lt;/rsp&gt;</code>.
 */
public class RESTResponse {

	private String stat;
	private String errorCode;
	private String errorMessage;
	private Element bodyElement;

	/**
	 * Read the status, the error and the body element from the document.
	 * 
	 * @param document
	 */
	public void parse(Document document) {
		Element root = document.getDocumentElement();
		stat = root.getAttribute("stat");

		Element first = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				first = (Element) n;
				break;
			}
		}

		if ("ok".equals(stat)) {
			bodyElement = first;
		} else {
			Element err = XMLUtilities.getChild(root, "err");
			if (err != null) {
				errorCode = err.getAttribute("code");
				errorMessage = err.getAttribute("msg");
			}
		}
	}

	public String getStat() {
		return stat;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the first element child of the root (the payload)
	 */
	public Element getBodyElement() {
		return bodyElement;
	}
}
