package com.telrira.example;

import com.telrira.bibliotech.LocalStorageGateway;
import com.telrira.bibliotech.LoginGateway;
import com.telrira.bibliotech.SystemGateway;
import com.telrira.bibliotech.formatter.FormatterGateway;
import com.telrira.bibliotech.local.SortOption;

import java.io.File;
import java.nio.file.Files;

/**
 * Plays the part of the word processor add-in that hosts the back end: sets
 * the data folder and add-in mode, logs in to the remote service (its
 * stand-in in stubs/), synchronises, lists the references and formats the
 * request file named on the command line.
 */
public class AddinExample {

	public static void main(String[] args) throws Exception {
		// Without an argument this throws before any back-end setup.
		String request = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8");
		// Both properties are set before the first gateway call below.
		System.setProperty("bibliotech.data.path", new File("target/addin-data").getAbsolutePath());
		System.setProperty("bibliotech.addin.mode", SystemGateway.WNC_ADDIN_MODE);

		SystemGateway.setEnvInfo("LINUX", "6.1", "6.1.0", "WP", "WP 1.0");
		// The token from this login is what syncData needs. References are listed only after
		// synchronising.
		String token = LoginGateway.loginUser("alice", "secret", SystemGateway.getGroupCode());
		LocalStorageGateway.syncData(token);

		System.out.println(LocalStorageGateway.getReferences(SortOption.COLLATED_AUTHOR, true, null, 0, 50));
		System.out.println(FormatterGateway.format(request));
		// The back end's worker threads keep running, as they do inside the add-in.
		System.exit(0);
	}
}
