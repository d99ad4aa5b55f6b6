/*
 * Wraps the photo-comment REST methods: listing, adding, editing and deleting comments on a photo.
 * Each call builds a parameter map and has ParameterUtil sign it with the shared secret. It then
 * sends the request by GET (list, delete) or as a UTF-8 form POST (add, edit), parses the XML
 * reply with RESTResponse, and turns a non-200 status or a stat other than "ok" into a
 * YupooException. getList also stores the page count, total and photo id from the reply in fields,
 * so the getters reflect only the most recent getList call on this instance. Every call creates
 * its own HTTP client and shuts it down when finished.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Comment;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommentAction{
	/**
	 * Page count written by getList; stays 0 until a getList call reaches the point of reading it.
	 */
	private int pages;
	private String photoId;
	private int totals;
	/**
	 * Returns the comments of one page of a photo. page and perPage are sent as decimal strings,
	 * so page 2 with perPage 20 becomes "2" and "20".
	 */
	public ArrayList<Comment> getList( String authToken, String photoId, int page,
			int perPage) throws YupooException {
		Map<String,String> reqmap = new HashMap<String,String>();
		reqmap.put("method","yupoo.photos.comments.getList");
		reqmap.put("api_key","YOUR_API_KEY");
		reqmap.put("auth_token",authToken);
		reqmap.put("photo_id",photoId);
		reqmap.put("page",page+"");
		reqmap.put("per_page",perPage+"");
		ArrayList<Comment> commentList=null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// getRequestStr builds the signed query string from reqmap and the secret, and it is
			// appended to the base URL, so every parameter must be in reqmap before this line to
			// be both sent and signed.
			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")+ParameterUtil.getRequestStr("YOUR_SHARED_SECRET", reqmap));
			HttpResponse response = client.execute(httpGet);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (200 == statusCode) {
				HttpEntity entity = response.getEntity();
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputStream stream = entity.getContent();
				// The stream must be fully parsed inside the try, because the finally block shuts
				// down the connection manager that owns it.
				Document document = builder.parse(stream);
				RESTResponse resp = new RESTResponse();
				resp.parse(document);
				// An HTTP 200 reply can still report failure; a stat other than "ok" becomes a
				// YupooException carrying the service's own error code and message.
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(),resp.getErrorMessage());
				}
				commentList = new ArrayList<Comment>();
				Element resultEle = XMLUtilities.getChild(resp.getBodyElement(), "result");
				// These fields are overwritten on every successful call; a non-numeric attribute
				// makes parseInt throw NumberFormatException, which none of the catch blocks below
				// handles, so it escapes unwrapped.
				this.pages = Integer.parseInt(resultEle.getAttribute("pages"));
				this.totals = Integer.parseInt(resultEle.getAttribute("total"));
				this.photoId = resultEle.getAttribute("photo_id");
				// getElementsByTagName matches comment elements at any depth under result, in
				// document order; the instanceof check guards the cast that follows.
				NodeList comments = resultEle.getElementsByTagName("comment");
				int length = comments.getLength();
				for (int i = 0; i < length; i++) {
					if (comments.item(i) instanceof Element) {
						Element commentEle = (Element) comments.item(i);
						Comment comment = new Comment();
						comment.setId(commentEle.getAttribute("id"));
						comment.setAuthorId(commentEle.getAttribute("author"));
						comment.setAuthorname(commentEle.getAttribute("authorname"));
						comment.setAuthoricon(commentEle.getAttribute("authoricon"));
						comment.setDatecreate(commentEle.getAttribute("datecreate"));
						// The comment text comes from the element's content via
						// XMLUtilities.getValue, while every other field is read from an
						// attribute.
						comment.setContent(XMLUtilities.getValue(commentEle));
						commentList.add(comment);
					}
				}
			} else {
				// The HTTP status becomes the error code as a string, so a 404 yields code "404"
				// with the reason phrase as message.
				throw new YupooException(statusCode+"",status.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			// Transport, parser-setup, stream-state and XML errors all map to code "-1" with the
			// exception's toString, which separates them from HTTP and service error codes.
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		}catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		}catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			// Runs on success and on every thrown exception; a client is never reused across
			// calls.
			client.getConnectionManager().shutdown();
		}
		return commentList;
	}

	/**
	 * Meaningful only after getList has run on this same instance.
	 */
	public int getPages() {
		return this.pages;
	}


	public int getTotals() {
		return this.totals;
	}

	public String getPhotoId() {
		return this.photoId;
	}

	/**
	 * Posts a new comment as a form and returns the id attribute of the comment element in the
	 * reply.
	 */
	public String add(String authToken,String photo_id,String commentText)throws YupooException {
		Map<String,String> reqmap = new HashMap<String,String>();

		reqmap.put("method","yupoo.photos.comments.add");
		reqmap.put("api_key","YOUR_API_KEY");
		reqmap.put("auth_token",authToken);
		reqmap.put("comment_text",commentText);
		reqmap.put("photo_id",photo_id);

		String commentId =null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/rest/"));
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("method","yupoo.photos.comments.add"));
			nvps.add(new BasicNameValuePair("api_key","YOUR_API_KEY"));
			nvps.add(new BasicNameValuePair("auth_token",authToken));
			nvps.add(new BasicNameValuePair("comment_text",commentText));
			nvps.add(new BasicNameValuePair("photo_id",photo_id));
			// The signature is computed from reqmap, not from nvps, so the two lists must be kept
			// in step whenever a parameter is added or changed.
			nvps.add(new BasicNameValuePair("api_sig",ParameterUtil.makeParameter("YOUR_SHARED_SECRET", reqmap)));

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); 
			HttpResponse response = client.execute(httpPost);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (200 == statusCode) {
				HttpEntity entity = response.getEntity();
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputStream stream = entity.getContent();
				Document document = builder.parse(stream);
				RESTResponse resp = new RESTResponse();
				resp.parse(document);
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(),resp.getErrorMessage());
				}
				
				Element commentEle = XMLUtilities.getChild(resp.getBodyElement(), "comment");
				commentId = commentEle.getAttribute("id");

			} else {
				throw new YupooException(statusCode+"",status.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		}catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		}catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		return commentId;
	}
	
	/**
	 * Posts replacement text for an existing comment; nothing is returned, so success is signalled
	 * only by the absence of an exception.
	 */
	public void edit(String authToken,String commentId,String commentText)throws YupooException {
		
		Map<String,String> reqmap = new HashMap<String,String>();

		reqmap.put("method","yupoo.photos.comments.edit");
		reqmap.put("api_key","YOUR_API_KEY");
		reqmap.put("auth_token",authToken);
		reqmap.put("comment_text",commentText);
		reqmap.put("comment_id",commentId);
		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(ParameterUtil.api("https://www.yupoo.com/api/rest/"));
			
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("method","yupoo.photos.comments.edit"));
			nvps.add(new BasicNameValuePair("api_key","YOUR_API_KEY"));
			nvps.add(new BasicNameValuePair("auth_token",authToken));
			nvps.add(new BasicNameValuePair("comment_text",commentText));
			nvps.add(new BasicNameValuePair("comment_id",commentId));
			nvps.add(new BasicNameValuePair("api_sig",ParameterUtil.makeParameter("YOUR_SHARED_SECRET", reqmap)));

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8")); 
			HttpResponse response = client.execute(httpPost);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (200 == statusCode) {
				HttpEntity entity = response.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream stream = entity.getContent();
				Document document = builder.parse(stream);
				RESTResponse resp = new RESTResponse();
				resp.parse(document);
				
				// Only the stat is checked; the rest of the reply body is ignored.
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(),resp.getErrorMessage());
				}

			} else {
				throw new YupooException(statusCode+"",status.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		}catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		}catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Removes a comment with a signed GET built the same way as in getList; like edit, it reports
	 * success by returning without throwing.
	 */
	public void delete(String authToken, String commentId)throws YupooException {
		Map<String,String> reqmap = new HashMap<String,String>();
		reqmap.put("method","yupoo.photos.comments.delete");
		reqmap.put("api_key","YOUR_API_KEY");
		reqmap.put("auth_token",authToken);
		reqmap.put("comment_id",commentId);

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(ParameterUtil.api("https://www.yupoo.com/api/rest/?")+ParameterUtil.getRequestStr("YOUR_SHARED_SECRET", reqmap));
			HttpResponse response = client.execute(httpGet);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (200 == statusCode) {
				HttpEntity entity = response.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream stream = entity.getContent();
				Document document = builder.parse(stream);
				RESTResponse resp = new RESTResponse();
				resp.parse(document);
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(),resp.getErrorMessage());
				}

			} else {
				throw new YupooException(statusCode+"",status.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.toString());
		} catch (IOException e) {
			throw new YupooException("-1", e.toString());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.toString());
		}catch (IllegalStateException e) {
			throw new YupooException("-1", e.toString());
		}catch (SAXException e) {
			throw new YupooException("-1", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

	
	}
	
}
