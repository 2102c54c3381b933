/*
 * Robolectric tests of FileStorage's object encoding and of its file writing and reading in the
 * app's context.
 */
package app.bubbles.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {
	@Test
	public void objectsRoundTripAndMalformedInputIsRefused() throws Exception {
		HashMap<String, String> badges = new HashMap<>();
		badges.put("com.example.mail", "3");
		// An encoded map must decode to an equal map.
		assertEquals(badges, FileStorage.decodeObject(FileStorage.encodeObject(badges)));
		try {
			FileStorage.decodeObject("not an object");
			fail("malformed input decoded");
		} catch (Exception expected) {
			// Malformed input must throw, and the test pins its message to "File not found".
			assertEquals("File not found", expected.getMessage());
		}
	}

	@Test
	public void filesAreReplacedAndReadLineByLine() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A missing file reads as an empty string rather than failing.
		assertEquals("", FileStorage.readFile(context, "missing", true));
		FileStorage.writeFile(context, "a\nb", "badges");
		FileStorage.writeFile(context, "c\nd", "badges");
		// The second write replaces the first. Reading with false joins the lines with no
		// separator, and with true it ends every line with a newline.
		assertEquals("cd", FileStorage.readFile(context, "badges", false));
		assertEquals("c\nd\n", FileStorage.readFile(context, "badges", true));
	}
}
