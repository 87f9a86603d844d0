/*
 * Calls the login service directly to check its rules on new users, the local key store, password
 * changes and offline login. The app is booted and the sign-in server started once for the class.
 * Each test registers its own account first and, where needed, reads the user's key store file in
 * the client's store folder.
 */
package com.lorrenix.client.swing.view.login.improved;

import static com.lorrenix.client.swing.view.login.SignIn.PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrenix.client.swing.BootedApp;
import com.lorrenix.client.swing.view.login.ConnectionException;
import com.lorrenix.client.swing.view.login.SignIn;
import com.lorrenix.client.swing.view.login.ValidateResult;
import com.lorrenix.client.swing.view.login.ValidationException;
import com.lorrenix.core.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules sign-in rests on, against the stand-in sign-in server.
 */
public class ImprovedLoginServiceTest {

	private static ImprovedLoginService service;

	@BeforeClass
	public static void startServer() throws Exception {
		BootedApp.boot();
		SignIn.start();
		service = ServiceLocator.findService(ImprovedLoginService.class);
	}

	@AfterClass
	public static void stopServer() {
		SignIn.stop();
	}

	@Test
	public void onlyTheFirstOnlineLoginIsANewUserAndTheServerKeepsTheKeyStore() throws Exception {
		SignIn.register("nina");
		ValidateResult first = service.verifyLoginData("nina", PASSWORD.toCharArray());
		// The first online login reports a new user, online, with sync off; a second login is no
		// longer new.
		assertTrue(first.newUser && first.online && !first.syncEnabled);
		assertFalse(service.verifyLoginData("nina", PASSWORD.toCharArray()).newUser);
		File local = new File(BootedApp.store(), "nina.jks");
		// Even after the local key store is deleted, the next online login is not new and writes
		// the file again, so the key store comes back from the server.
		assertTrue(local.delete());
		assertFalse(service.verifyLoginData("nina", PASSWORD.toCharArray()).newUser);
		assertTrue(local.isFile());
	}

	@Test
	public void theKeyStoreFileIsClosedAfterSavingAndOpeningIt() throws Exception {
		SignIn.register("cleo");
		service.verifyLoginData("cleo", PASSWORD.toCharArray());
		service.verifyLoginData("cleo", PASSWORD.toCharArray());
		// toRealPath resolves links, so the path compares equal to the targets that the fd entries
		// point at.
		Path local = new File(BootedApp.store(), "cleo.jks").toPath().toRealPath();
		// Linux lists this process's open files in /proc/self/fd.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse("cleo.jks is still open", open.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(local);
				} catch (IOException gone) {
					return false;
				}
			}));
		}
	}

	@Test
	public void changePasswordRefusesAWrongOldPassword() throws Exception {
		SignIn.register("wes");
		service.verifyLoginData("wes", PASSWORD.toCharArray());
		// The server's stored hash is kept so the test can show that a refused change leaves it
		// untouched.
		byte[] hash = SignIn.users().getHash("wes");
		try {
			service.changePassword("wes", "wrong1".toCharArray(), "secret2".toCharArray());
			fail("changed with a wrong old password");
		} catch (IOException expected) {
			// the local key store does not open with it
		}
		// Both the server hash and the local password are still the old ones.
		assertArrayEquals(hash, SignIn.users().getHash("wes"));
		assertTrue(service.verifyLocalPassword("wes", PASSWORD.toCharArray()));
	}

	@Test
	public void offlineLoginNeedsTheLocalKeyStoreAndItsPassword() throws Exception {
		SignIn.register("owen");
		try {
			// The three-argument form with true asks for an offline login. Before any online login
			// there is no key store, and that gives ConnectionException.
			service.verifyLoginData("owen", PASSWORD.toCharArray(), true);
			fail("offline without a key store");
		} catch (ConnectionException expected) {
			// nothing to open
		}
		service.verifyLoginData("owen", PASSWORD.toCharArray());
		try {
			service.verifyLoginData("owen", "wrong1".toCharArray(), true);
			fail("offline with a wrong password");
		} catch (ValidationException expected) {
			// the key store does not open
		}
		// With the right password, the offline login opens the store and reports that it is not
		// online.
		assertFalse(service.verifyLoginData("owen", PASSWORD.toCharArray(), true).online);
	}
}
