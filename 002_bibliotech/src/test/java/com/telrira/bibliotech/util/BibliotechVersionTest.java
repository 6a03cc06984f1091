package com.telrira.bibliotech.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BibliotechVersionTest {

	@Test
	public void versionsCompareByNumberPartsWithMissingPartsAsZero() {
		assertTrue(BibliotechVersion.lessThan("4.0.0.6", "4.2"));
		assertTrue(BibliotechVersion.lessThan("4.1.9.9", "4.2"));
		assertTrue(BibliotechVersion.lessThan("4.0", "4.0.0.1"));
		assertTrue(BibliotechVersion.lessThan("9.9", "10.0"));
		assertFalse(BibliotechVersion.lessThan("4.2", "4.2.0.0"));
		assertFalse(BibliotechVersion.lessThan("4.2.0.1", "4.2"));
		assertFalse(BibliotechVersion.lessThan("10.0", "9.9"));
	}
}
