/*
 * Runs aapt against the packaged resource APK named in the test config and collects each
 * resource's hex id and type/name from the dump. It then checks both directions against the nested
 * R classes by reflection.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The packaged resource table (aapt, no -J) and the hand-written R.java agree on every number. */
public class ResourceTableTest {

	@Test
	public void packagedIdsMatchRJava() throws Exception {
		Properties config = new Properties();
		config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		String apk = config.getProperty("android_resource_apk");
		Process p = new ProcessBuilder("aapt", "dump", "resources", apk).start();
		String dump;
		try (InputStream in = p.getInputStream()) {
			// The output is read fully before waitFor, so a dump larger than the pipe buffer
			// cannot block aapt.
			dump = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(0, p.waitFor());
		Map<String, Integer> byName = new HashMap<>();
		Map<Integer, String> byId = new HashMap<>();
		Matcher m = Pattern.compile("spec resource 0x(\\w+) com\\.ellatra\\.ypdroid:(\\w+/\\w+):").matcher(dump);
		while (m.find()) {
			byName.put(m.group(2), Integer.parseUnsignedInt(m.group(1), 16));
			byId.put(Integer.parseUnsignedInt(m.group(1), 16), m.group(2));
		}
		// Guards against a dump the pattern no longer matches, which would let both loops pass on
		// nothing.
		assertTrue("nothing packaged", byName.size() > 100);
		// Every packaged resource has an R constant with its number.
		for (Map.Entry<String, Integer> e : byName.entrySet()) {
			String[] tn = e.getKey().split("/");
			// A key of the form type/name splits into the nested class R$type and its field; a
			// missing field throws and fails the test.
			Field f = Class.forName("com.ellatra.ypdroid.R$" + tn[0]).getField(tn[1]);
			assertEquals(e.getKey(), (int) e.getValue(), f.getInt(null));
		}
		// Every R constant whose name or number is packaged is packaged under both.
		for (Class<?> c : R.class.getClasses()) {
			for (Field f : c.getFields()) {
				// Styleable ints are skipped because they are positions within attribute arrays,
				// not resource ids.
				if (f.getType() != int.class || c == R.styleable.class) {
					continue;
				}
				String name = c.getSimpleName() + "/" + f.getName();
				if (byName.containsKey(name) || byId.containsKey(f.getInt(null))) {
					// Catches a constant that reuses a packaged number under another name, or a
					// packaged name holding a number packaged for something else.
					assertEquals(name, byId.get(f.getInt(null)));
				}
			}
		}
	}
}
