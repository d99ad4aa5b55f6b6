/*
 * Pins down ParameterUtil's request signing and its address override with fixed inputs and known
 * results.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.ellatra.yupooj.utils.ParameterUtil;

public class ParameterUtilTest {

	@Test
	public void signatureIsMd5OfSecretAndSortedPairs() {
		// LinkedHashMap keeps insertion order, so the request string below shows the pairs sent in
		// that order, while the signature sorts them by name.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("method", "yupoo.test");
		p.put("comment_text", "名 & co=1");
		p.put("api_key", "KEY");
		// md5 of the UTF-8 bytes of "SECRETapi_keyKEYcomment_text名 & co=1methodyupoo.test", from md5sum
		String sig = "cf476626f8826a2135bcc7e81fdbe77a";
		assertEquals(sig, ParameterUtil.makeParameter("SECRET", p));
		// Values are form-encoded: the character as UTF-8 percent bytes, spaces as plus, and & and
		// = escaped. api_sig is appended last.
		assertEquals("method=yupoo.test&comment_text=%E5%90%8D+%26+co%3D1&api_key=KEY&api_sig=" + sig,
				ParameterUtil.getRequestStr("SECRET", p));
	}

	@Test
	public void serverSettingReplacesTheTlsAddress() {
		String url = "https://www.yupoo.com/api/rest/";
		assertEquals(url, ParameterUtil.api(url));
		System.setProperty("yupoo.server", "http://127.0.0.1:8123");
		try {
			assertEquals("http://127.0.0.1:8123/api/rest/", ParameterUtil.api(url));
		} finally {
			// The property is cleared in finally, so a failed assertion does not leave later tests
			// pointed at this address.
			System.clearProperty("yupoo.server");
		}
	}
}
