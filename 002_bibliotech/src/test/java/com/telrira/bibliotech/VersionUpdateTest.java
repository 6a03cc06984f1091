/*
 * Checks the version check for several environments after a login. The status depends on the
 * platform and word processor set by setEnvInfo, and suppressing the offered version changes it.
 * State carries from one step to the next, so reordering the steps changes the expected statuses.
 * Without a login the check must throw RWException.
 */
package com.telrira.bibliotech;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrira.bibliotech.remote.RWException;

import org.junit.ClassRule;
import org.junit.Test;

public class VersionUpdateTest {

	@ClassRule
	public static TestEnvironment.Stub stub = new TestEnvironment.Stub();

	@Test
	public void theCheckGivesTheStatusOfTheBestMatchingPlatform() throws Exception {
		TestEnvironment.login();
		SystemGateway.setEnvInfo("WIN", "10.0", "10.0.19045", "WP", "WP 16.0");
		String check = SystemGateway.versionUpdateCheck();
		assertTrue(check, check.contains("<Status>AVAILABLE</Status>"));
		assertTrue(check, check.contains("<CurrentVersion>4.2.0.5</CurrentVersion>"));

		SystemGateway.suppressUpdateMessage("4.2.0.5");
		assertTrue(SystemGateway.versionUpdateCheck().contains("<Status>CURRENT</Status>"));

		SystemGateway.setEnvInfo("MAC", "14.1", "14.1.2", "WP", "WP 16.0");
		assertTrue(SystemGateway.versionUpdateCheck().contains("<Status>MANDATORY</Status>"));

		// On this platform with WP 1.0 nothing newer is offered, so the status is CURRENT.
		SystemGateway.setEnvInfo("LINUX", "6.1", "6.1.0", "WP", "WP 1.0");
		assertTrue(SystemGateway.versionUpdateCheck().contains("<Status>CURRENT</Status>"));

		LoginGateway.logout();
		try {
			SystemGateway.versionUpdateCheck();
			fail("checked without a login");
		} catch (RWException expected) {
		}
	}
}
