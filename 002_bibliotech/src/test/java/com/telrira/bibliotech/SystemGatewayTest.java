package com.telrira.bibliotech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrira.bibliotech.logging.LogFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemGatewayTest {

	private static File dataFolder;

	@BeforeClass
	public static void setUp() throws Exception {
		dataFolder = TestEnvironment.useFreshDataFolder();
	}

	@Test
	public void configurationIsCopiedIntoTheDataFolderReadFromThereAndOverridden() throws Exception {
		assertEquals("http://localhost:8280/rw", SystemGateway.getBaseURL());
		// With the file as copied, getBaseURL(true) matches the plain getBaseURL(); after
		// disableSSL=false is appended, it gives https.
		assertEquals("http://localhost:8280/rw", SystemGateway.getBaseURL(true));
		assertEquals("TESTGROUP", SystemGateway.getGroupCode());
		assertEquals("TESTACCESSKEY", SystemGateway.getAccessKey());
		assertEquals("TESTSECRETKEY", SystemGateway.getSecretKey());
		assertEquals("wnc", SystemGateway.getAddinMode());
		assertEquals(dataFolder.getPath(), SystemGateway.getDataPath());
		// Data file paths are the given name resolved against the data folder.
		assertEquals(new File(dataFolder, "a.txt").getPath(), SystemGateway.buildDataFilePath("a.txt"));
		File copy = new File(dataFolder, "wnc_test.properties");
		assertTrue(copy.exists());

		// An edit of the copy takes effect once the config is loaded again.
		Files.write(copy.toPath(), "\ngroupCode=EDITED\ndisableSSL=false\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		// The reset reloads the configuration, and the appended keys, which come later in the
		// file, take effect.
		SystemGateway.configOverrideReset();
		assertEquals("EDITED", SystemGateway.getConfigProperty("groupCode"));
		assertEquals("https://localhost:8280/rw", SystemGateway.getBaseURL(true));

		// An override holds, whatever the mode, until it is reset.
		SystemGateway.configOverride("wnc_test.properties");
		System.setProperty("bibliotech.addin.mode", "ffw");
		try {
			assertEquals("TESTGROUP", SystemGateway.getGroupCode());
			assertFalse(new File(dataFolder, "ffw_test.properties").exists());
			SystemGateway.configOverrideReset();
			assertEquals("ffw", SystemGateway.getAddinMode());
			assertEquals("TESTGROUP", SystemGateway.getGroupCode());
			// The new ffw copy holds the class path values, not the edit made to the wnc copy.
			assertTrue(new File(dataFolder, "ffw_test.properties").exists());
		} finally {
			System.setProperty("bibliotech.addin.mode", "unknown");
		}
		assertEquals("wnc", SystemGateway.getAddinMode());
		// Back in wnc mode, the edited copy in the data folder is read again rather than replaced.
		assertEquals("EDITED", SystemGateway.getGroupCode());
	}

	@Test
	public void startUpRecordsAndLogsTheEnvironmentAndCopiesTheLicences() throws Exception {
		NativeSQLite.assumeLoaded();
		// The arguments are the OS name, version and full version and the word processor's two
		// version strings; the Java version and maximum memory come from the running JVM.
		SystemGateway.setEnvInfo("WIN", "10.0", "10.0.19045", "WP", "WP 16.0");
		assertEquals("WIN", SystemGateway.getOS());
		assertEquals("10.0", SystemGateway.getOSVersion());
		assertEquals("10.0.19045", SystemGateway.getOSVersionFull());
		assertEquals("WP", SystemGateway.getWPVersion());
		assertEquals(System.getProperty("java.version"), SystemGateway.getJavaVersion());
		// maxMemory is in bytes, so dividing by 1024 * 1024 gives whole megabytes: 4294967296
		// bytes give 4096.
		assertEquals(Runtime.getRuntime().maxMemory() / (1024 * 1024), SystemGateway.getJavaMaxMemory());
		assertEquals("4.2.0.0", SystemGateway.getApplicationVersion());
		// Start-up also copies a non-empty licence text into the data folder.
		assertTrue(new File(dataFolder, "opensource-licenses.txt").length() > 0);
		assertTrue(read(LogGateway.getLogFilePath()).contains(
				"OS: WIN 10.0 (10.0.19045), Word Processor: WP (WP 16.0), WNC Version: 4.2.0.0"));

		String libraryPath = System.getProperty("java.library.path");
		// The new directory is appended after the existing path, joined by the platform's path
		// separator.
		SystemGateway.setNativeLibraryPath("/opt/native");
		assertEquals(libraryPath + File.pathSeparator + "/opt/native", System.getProperty("java.library.path"));
	}

	@Test
	public void aMessageIsLoggedOnceToTheFileAtTheLogFilePath() throws Exception {
		assertEquals(new File(dataFolder, "wnc.log").getPath(), LogGateway.getLogFilePath());
		// Each reset initialises the logging again, which must not attach a second file handler.
		SystemGateway.configOverrideReset();
		SystemGateway.configOverrideReset();
		// A log file that can't be opened leaves the logging without a file until the next one.
		LogFactory.logFileOverride(new File(dataFolder, "missing/wnc.log").getPath());
		LogFactory.logFileOverrideReset();
		// The message is logged after the override reset, so it goes to wnc.log in the data
		// folder.
		LogGateway.log(Level.WARNING, "Test", "a message for the log");
		String log = read(LogGateway.getLogFilePath());
		// The first and last index agree only if the message was written once, that is, through a
		// single file handler.
		assertEquals(log.indexOf("a message for the log"), log.lastIndexOf("a message for the log"));
		// A line holds a timestamp, the level, the source, a --- field and the message, separated
		// by tabs.
		assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d:\\d\\d:\\d\\d:\\d\\d\tWARNING\tTest\t---\ta message for the log\n.*"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}
}
