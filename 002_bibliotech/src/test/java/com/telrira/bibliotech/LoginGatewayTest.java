package com.telrira.bibliotech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.remote.RWAPIUtil;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.bibliotech.util.AuthTokenUtil;

import org.junit.ClassRule;
import org.junit.Test;

public class LoginGatewayTest {

	@ClassRule
	public static TestEnvironment.Stub stub = new TestEnvironment.Stub();

	@Test
	public void aLoginStoresTheSessionAndWhoIsLoggedIn() throws Exception {
		String token = TestEnvironment.login();
		assertFalse(token.isEmpty());
		assertEquals(token, LoginGateway.getUserToken());
		assertEquals("42", LoginGateway.getUserId());
		assertEquals("alice", LoginGateway.getUserName());
		assertEquals("7", LoginGateway.getSubscriberId());
		assertEquals("alice_7", LoginGateway.getUser_SubscriberId());
		assertEquals("alice", LoginGateway.getUserNameById("42", "7"));

		// Without a stored user id, it is fetched from the profile and stored.
		BibliotechProperties.setPropertyValue("userid", "");
		assertEquals("42", LoginGateway.getUserId());
		assertEquals("42", BibliotechProperties.getPropertyValue("userid"));
	}

	@Test
	public void aWrongPasswordGivesTheServersErrorCode() throws Exception {
		try {
			LoginGateway.loginUser(TestEnvironment.USER, "wrong", TestEnvironment.GROUP);
			fail("logged in with a wrong password");
		} catch (RWException e) {
			// The server's result code reaches the caller as RWException's code.
			assertEquals(1001, e.getCode());
		}
	}

	@Test
	public void anAddinAuthTokenLogsInWithItsSession() throws Exception {
		String session = TestEnvironment.stub.getData().openNeverEndingSession(TestEnvironment.USER, TestEnvironment.GROUP,
				TestEnvironment.PASSWORD);
		// The plain text is a time one minute ahead in milliseconds, a middle field and the
		// session, separated by bars, and then encrypted.
		String token = AuthTokenUtil.encrypt((System.currentTimeMillis() + 60000) + "|x|" + session);
		assertEquals(session, LoginGateway.loginWithWNCAuth(token));
		assertEquals(session, LoginGateway.getUserToken());
		assertEquals("alice", LoginGateway.getUserName());
		assertEquals("7", LoginGateway.getSubscriberId());
	}

	@Test
	public void aLogoutEmptiesTheStore() throws Exception {
		String token = TestEnvironment.login();
		// References are synced first so that the zero count after the logout shows a store that
		// has been emptied, not one that was never filled.
		LocalStorageGateway.syncReferences(token);
		assertEquals(5, LocalStorageGateway.getReferenceCount());
		LoginGateway.logout();
		assertNull(LoginGateway.getUserToken());
		assertNull(LoginGateway.getUser_SubscriberId());
		assertEquals(0, LocalStorageGateway.getReferenceCount());
	}

	@Test
	public void aTestAccountLogsInAfterItsCreationAndNotAfterItsDeletion() throws Exception {
		RWAPIUtil.createTestUserAccount("bob", "pw", TestEnvironment.GROUP);
		LoginGateway.loginUser("bob", "pw", TestEnvironment.GROUP);
		assertEquals("bob", LoginGateway.getUserName());
		// The deletion takes the same password and group as the creation.
		RWAPIUtil.deleteTestUserAccount("bob", "pw", TestEnvironment.GROUP);
		try {
			LoginGateway.loginUser("bob", "pw", TestEnvironment.GROUP);
			fail("a deleted account logged in");
		} catch (RWException expected) {
		}
	}
}
