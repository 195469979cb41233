package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends ServerTestBase {
	@Test
	public void signInShowsHomeWithTheUser() {
		signIn();
		assertNotNull(FilrAppState.getInstance().getConfig());
	}
}
