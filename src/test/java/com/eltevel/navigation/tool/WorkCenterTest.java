/*
 * Runs WorkCenter against a local HTTP server that is started on a free port before each test and
 * serves the files written into a temporary folder. setUp gives each test its own template folder
 * under the web root and a settings map. start then writes those settings to a properties file in
 * the classpath root and builds the WorkCenter from it, so the map must be final by then. serve
 * may be called before or after start to change what the server reports, and awaitPath polls for
 * the results of background refresh passes.
 */
package com.eltevel.navigation.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

import com.sun.net.httpserver.HttpServer;

import stubs.NavigationServer;

/**
 * What a web app does with the library, each as it joins it: the tests' classpath root is
 * target/web/WEB-INF/classes, so target/web is the web root, and the stand-in navigation server
 * serves the templates written into its folder.
 */
public class WorkCenterTest {

	private static final String PASS_KEY = "secret";

	/**
	 * Each template read back is expected to begin with this line, which carries app id 7 from the
	 * settings.
	 */
	private static final String SET_LINE = "#set($NAVIGATION_APPID=\"7\")\n\r";

	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();

	@Rule
	public TestName testName = new TestName();

	/**
	 * Going through a URI decodes escaped characters in the classpath location; webRoot is two
	 * levels up, from classes past WEB-INF.
	 */
	private final File classes = new File(URI.create(getClass().getResource("/").toString()));

	private final File webRoot = classes.getParentFile().getParentFile();

	private HttpServer server;

	private String tplPath;

	private File tplDir;

	private Map<String, String> settings = new LinkedHashMap<String, String>();

	private WorkCenter center;

	@Before
	public void setUp() throws IOException {
		server = NavigationServer.start(0, serverFolder.getRoot(), PASS_KEY);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The folder is named after the test method, so tests never see each other's templates.
		tplPath = "/WEB-INF/" + testName.getMethodName() + "/";
		tplDir = new File(webRoot, tplPath);
		// The folder lives under the build output rather than the temporary folder, so files left
		// by an earlier run are cleared here; listFiles gives null while the folder does not exist
		// yet.
		File[] old = tplDir.listFiles();
		for (File f : old == null ? new File[0] : old) {
			f.delete();
		}
		settings.put("navigation.currentAppId", "7");
		settings.put("navigation.currentPassKey", PASS_KEY);
		settings.put("navigation.refreshTime", "0");
		settings.put("velocity.tpl.tmppath", tplPath);
		settings.put("navigation.versionURL", url + "/version");
		// Both URLs point at the same local server, whose port changes with every test.
		settings.put("navigation.contentURL", url + "/content");
	}

	@After
	public void tearDown() {
		if (center != null) {
			// center stays null when start threw, and it is stopped before the server goes away.
			center.stopWork();
		}
		server.stop(0);
	}

	/** Writes the settings into the classpath root under fileName. */
	private String writeProperties(String fileName) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		Files.write(new File(classes, fileName).toPath(), text.toString().getBytes("UTF-8"));
		return fileName;
	}

	private void start() throws IOException {
		// Each test writes its own properties file, so one test's settings never reach another
		// test's WorkCenter.
		center = new WorkCenter(writeProperties(testName.getMethodName() + ".properties"));
	}

	private void serve(String fileName, String text) throws IOException {
		Files.write(new File(serverFolder.getRoot(), fileName).toPath(), text.getBytes("UTF-8"));
	}

	private String read(String path) throws IOException {
		// Templates are read as GBK, the encoding the server replies in.
		return new String(Files.readAllBytes(new File(webRoot, path).toPath()), "GBK");
	}

	/** Starts with version 4 of type 3 on the server, and fetches it. */
	private void startWithType3Fetched() throws IOException {
		serve("7_3_4.vm", "four");
		start();
		assertEquals(tplPath + "7_3_4.vm", center.getPath(3));
	}

	/** Waits a few refresh passes for getPath to give the expected path. */
	private void awaitPath(int typeId, String expected) throws InterruptedException {
		// At most 40 tries of 250 ms each, about 10 s, before the final assertion reports the last
		// path seen.
		for (int i = 0; i < 40 && !expected.equals(center.getPath(typeId)); i++) {
			Thread.sleep(250);
		}
		assertEquals(expected, center.getPath(typeId));
	}

	// what a web app does

	@Test
	public void startReadsNavigationPropertiesAndMakesTemplateFolder() throws IOException {
		writeProperties("navigation.properties");
		center = new WorkCenter();
		assertTrue(tplDir.isDirectory());
	}

	@Test
	public void getPathWritesTheServersTemplate() throws IOException {
		serve("7_3_4.vm", "<div>\n\n导航\n</div>\n");
		start();
		String path = center.getPath(3);
		assertEquals(tplPath + "7_3_4.vm", path);
		// This traces how content is tidied: the blank line and the trailing newline are dropped,
		// and the line break after the opening div is gone.
		assertEquals(SET_LINE + "<div>导航\n</div>", read(path));
		// Once the server's file is deleted, getting the same path again shows the path is kept
		// rather than asked for again.
		new File(serverFolder.getRoot(), "7_3_4.vm").delete();
		assertEquals(path, center.getPath(3));
	}

	@Test
	public void unreachableServerGivesNewestHistoryAndTypeJoinsRefresher() throws Exception {
		tplDir.mkdir();
		Files.write(new File(tplDir, "7_3_2.vm").toPath(), "old".getBytes());
		// Versions 2 and 10 of type 3 compare as numbers, so 10 wins even though "10" sorts before
		// "2" as text, and its _rotate suffix is ignored.
		Files.write(new File(tplDir, "7_3_10_rotate.vm").toPath(), "newest".getBytes());
		Files.write(new File(tplDir, "7_4_99.vm").toPath(), "other type".getBytes());
		InetSocketAddress address = server.getAddress();
		// The address is kept so the server can come back on the same port that the settings
		// already name.
		server.stop(0);
		start();
		assertEquals(tplPath + "7_3_10_rotate.vm", center.getPath(3));
		// Type 5 has no history and gives null, yet awaitPath below shows it was still added to
		// the refresh passes.
		assertNull(center.getPath(5));

		serve("7_3_11.vm", "three");
		serve("7_5_1.vm", "five");
		server = NavigationServer.start(address.getPort(), serverFolder.getRoot(), PASS_KEY);
		awaitPath(3, tplPath + "7_3_11.vm");
		awaitPath(5, tplPath + "7_5_1.vm");
		assertEquals(SET_LINE + "three", read(center.getPath(3)));
	}

	@Test
	public void refresherWritesNewVersionsUnderAlternatingNames() throws Exception {
		startWithType3Fetched();
		serve("7_3_5.vm", "five");
		// Version 5 is written under the _rotate name while version 4 stays on disk, and version 6
		// goes back to the plain name.
		awaitPath(3, tplPath + "7_3_5_rotate.vm");
		assertEquals(SET_LINE + "five", read(center.getPath(3)));
		assertEquals(SET_LINE + "four", read(tplPath + "7_3_4.vm"));
		serve("7_3_6.vm", "six");
		awaitPath(3, tplPath + "7_3_6.vm");
		assertEquals(SET_LINE + "six", read(center.getPath(3)));
	}

	@Test
	public void asksTheServerDirectly() throws IOException {
		serve("7_3_4.vm", "<div>\n\n  x  \n</div>\n<p>y\n");
		start();
		assertEquals(Integer.valueOf(4), center.getCurrentVersionId(3));
		assertEquals(SET_LINE + "<div>x\n</div><p>y", center.getCurrentContent(7, PASS_KEY, 3));
		// Before any fetch, version 4 counts as new; after getPath it does not, while 5 still
		// does.
		assertTrue(center.isNewVersion(3, 4));
		center.getPath(3);
		assertFalse(center.isNewVersion(3, 4));
		assertTrue(center.isNewVersion(3, 5));
		// Unlike getCurrentContent, this returns the reply untouched, with its trailing newline
		// and no set line.
		assertEquals("<div>x\n</div><p>y\n", WorkCenter.getHtmlContent(
				settings.get("navigation.contentURL") + "?appid=7&passkey=secret&typeid=3"));
	}

	@Test
	public void stopWorkStopsRefresherAndForgetsPaths() throws Exception {
		startWithType3Fetched();
		center.stopWork();
		serve("7_3_5.vm", "five");
		// After stopWork, getPath asks the server again and gets version 5, because the known
		// paths were forgotten.
		assertEquals(tplPath + "7_3_5.vm", center.getPath(3));
		serve("7_3_6.vm", "six");
		// Version 6 is still not taken after 3 s, which shows that no refresher is running.
		Thread.sleep(3000);
		assertEquals(tplPath + "7_3_5.vm", center.getPath(3));
	}

	// the rules under it

	@Test
	public void refresherPassGoesOnPastATypeTheServerRefuses() throws Exception {
		serve("7_2_1.vm", "one");
		start();
		// There is no file for type 1, so the server answers 404 and the test expects null.
		assertNull(center.getPath(1));
		assertEquals(tplPath + "7_2_1.vm", center.getPath(2));
		serve("7_2_2.vm", "two");
		awaitPath(2, tplPath + "7_2_2_rotate.vm");
	}

	@Test
	public void startRefusedWithoutAppIdPassKeyOrVersionUrl() throws IOException {
		// Each key is removed in turn and put back afterwards, so every pass lacks exactly one
		// setting.
		for (String key : new String[] { "navigation.currentAppId",
				"navigation.currentPassKey", "navigation.versionURL" }) {
			String value = settings.remove(key);
			try {
				start();
				fail("started without " + key);
			} catch (RuntimeException e) {
				assertEquals("navigation tool init faild for empty appid or passkey!", e.getMessage());
			}
			settings.put(key, value);
		}
		// with no file of its own, default.properties is read and gives no app id
		final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
		Logger logger = Logger.getLogger(WorkCenter.class);
		// Records only events at ERROR level or above, so the check below proves the fallback logs
		// no error.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					errors.add(event);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		logger.addAppender(appender);
		try {
			new WorkCenter("absent.properties");
			fail("started without a properties file");
		} catch (RuntimeException e) {
			assertEquals("navigation tool init faild for empty appid or passkey!", e.getMessage());
		} finally {
			logger.removeAppender(appender);
		}
		assertEquals(0, errors.size());
	}

	@Test
	public void failedRepliesThrow() throws IOException {
		serve("7_3_4.vm", "not a number");
		// Sending the version request to /content makes the reply the template text, which is not
		// an integer.
		settings.put("navigation.versionURL", settings.get("navigation.contentURL"));
		start();
		try {
			center.getCurrentVersionId(3);
			fail("a version reply that is not an integer was taken");
		} catch (NumberFormatException e) {
			// expected
		}
		try {
			// A wrong pass key gets status 403 from the server.
			center.getCurrentContent(7, "wrong", 3);
			fail("an HTTP error status was read as content");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Exception When Read addr:"));
		}
	}
}
