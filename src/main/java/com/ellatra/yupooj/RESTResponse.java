/*
 * Sends the signed requests of the Action classes and unwraps the rsp envelope of their XML
 * answers. request builds either a GET URL with the signed query string or a POST form with an
 * api_sig field. execute runs it on a new DefaultHttpClient, requires HTTP 200, parses the XML
 * with external entities blanked out and hands the document to parse, which picks out the stat,
 * the error and the body. A non-ok stat becomes a YupooException with the server's code, and every
 * transport or parse failure becomes one with code "-1".
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The envelope of a REST answer:
 * <code>&lt;rsp stat="ok"&gt;BODY&lt;/rsp&gt;</code> or
 * <code>&lt;rsp stat="fail"&gt;&lt;err code="" msg=""/&gt;&lt;/rsp&gt;</code>.
 */
public class RESTResponse {
	// Resolves every external entity to empty content so responses cannot pull in outside resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * These fields are filled by parse and read right afterwards; each execute call makes a new
	 * instance.
	 */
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
		// Text and whitespace nodes are skipped so that the first real element is found; in an rsp
		// holding a newline and then a photos element, the result is the photos element.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				first = (Element) n;
				break;
			}
		}

		// On ok the body stays null if the root has no element child. On fail the error fields
		// stay null if there is no err element.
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

	/**
	 * Send a REST request of the Actions that share this code: the signed
	 * parameters as a GET query string, or as a POST form.
	 * 
	 * @param requestMap
	 * @param post
	 * @return the body element
	 * @throws YupooException
	 *             when the status is not 200 or the stat is not "ok", or
	 *             with code "-1" when the request or the parse fails
	 */
	static Element request(Map<String, String> requestMap, boolean post)
			throws YupooException {
		// For GET the signed query string is appended to the endpoint; for POST the signature
		// becomes an extra form field.
		if (!post) {
			return execute(new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap)));
		}
		HttpPost httpPost = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/rest/"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The map's entries go in as given, and then api_sig is added from
		// ParameterUtil.makeParameter over the same map.
		for (Map.Entry<String, String> entry : requestMap.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		params.add(new BasicNameValuePair("api_sig", ParameterUtil
				.makeParameter("YOUR_API_SECRET", requestMap)));
		try {
			// Java always supports UTF-8, so the catch only satisfies the checked exception.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new YupooException("-1", e.toString());
		}
		return execute(httpPost);
	}

	/**
	 * Execute a request and read its answer.
	 * 
	 * @param request
	 * @return the body element
	 * @throws YupooException
	 *             when the status is not 200 or the stat is not "ok", or
	 *             with code "-1" when the request or the parse fails
	 */
	static Element execute(HttpUriRequest request) throws YupooException {
		// A new client is made for each call, and the finally block shuts down its connection
		// manager, which frees the connection even when the body is left unread.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any status but 200 becomes a YupooException whose code is the status as text, for
			// example "404".
			if (200 != statusCode) {
				throw new YupooException(statusLine.getStatusCode() + "",
						statusLine.getReasonPhrase());
			}

			HttpEntity httpEntity = httpResponse.getEntity();

			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			// This must be set before builder.parse, because the resolver is consulted during
			// parsing.
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(httpEntity.getContent());

			RESTResponse rest = new RESTResponse();
			rest.parse(doc);

			// A fail stat with no err element throws with a null code and a null message.
			if (!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(),
						rest.getErrorMessage());
			}
			// This may be null for an ok answer whose root has no element child.
			return rest.getBodyElement();

		} catch (ClientProtocolException e) {
			// Transport, configuration, stream-state and XML errors all become code "-1", with the
			// exception's text as the message.
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		} catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			// This runs on success and on every throw, including the YupooExceptions raised inside
			// the try block.
			client.getConnectionManager().shutdown();
		}
	}
}
