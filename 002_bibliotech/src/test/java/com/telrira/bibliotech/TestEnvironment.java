package com.telrira.bibliotech;

import com.evsalia.util.FileUtils;
import com.telrira.stubs.RemoteServiceStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Sets up a test class the way the add-in runs the back end: a fresh data
 * folder, the wnc addin mode in test mode, and, where the class needs it, the
 * remote service's stand-in on a free port with the data folder's properties
 * file pointing at it.
 */
public class TestEnvironment {

	public static final String USER = "alice";
	public static final String PASSWORD = "secret";
	public static final String GROUP = "TESTGROUP";

	/**
	 * Shared by every test class and replaced by each call.
	 */
	public static File dataFolder;
	public static RemoteServiceStub stub;

	public static File useFreshDataFolder() throws Exception {
		dataFolder = Files.createTempDirectory("bibliotech").toFile();
		// Set before any gateway reads them, so the back end uses this folder and mode.
		System.setProperty("bibliotech.data.path", dataFolder.getPath());
		System.setProperty("bibliotech.addin.mode", "wnc");
		System.setProperty("bibliotech.test.mode", "true");
		return dataFolder;
	}

	/** Skips the class where sqlite4java can't load. */
	public static RemoteServiceStub startStub() throws Exception {
		NativeSQLite.assumeLoaded();
		useFreshDataFolder();
		// Port 0 lets the stub take a free port, read back with getPort().
		stub = new RemoteServiceStub(0);
		stub.start();
		// The resource's base URL is pointed at the stub's port. The file is written into the data
		// folder ahead of the gateways, which read it from there.
		String properties = FileUtils.resourceContents("wnc_test.properties")
				.replace("localhost:8280", "localhost:" + stub.getPort());
		Files.write(new File(dataFolder, "wnc_test.properties").toPath(), properties.getBytes("UTF-8"));
		return stub;
	}

	/** A class rule that starts the stand-in before the class and stops it after. */
	public static class Stub extends ExternalResource {
		@Override
		protected void before() throws Throwable {
			startStub();
		}

		@Override
		protected void after() {
			stub.stop();
		}
	}

	public static String login() throws Exception {
		return LoginGateway.loginUser(USER, PASSWORD, GROUP);
	}
}
