/*
 * Tests AclParser's format: entries split by semicolons, each with comma-separated principals, a
 * colon, then comma-separated roles. Bad entries are dropped, null yields an empty Acl, and
 * toString parses back unchanged.
 */
package org.zenvitra.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class AclParserTest {
	@Test
	public void skipsBadEntriesAndNeverReturnsNull() {
		// Skipped entries lack a colon, principals or roles; spaces around bob, carol and read are
		// trimmed.
		Acl acl = AclParser.parse("/doc", "nocolon;:read;alice:;bob , carol: read ,write");
		assertEquals(new HashSet<String>(Arrays.asList("bob", "carol")), acl.getPrincipals());
		assertEquals(new HashSet<String>(Arrays.asList("read", "write")), acl.getRoles("carol"));
		assertTrue(AclParser.parse("/doc", null).getPrincipals().isEmpty());
	}

	@Test
	public void toStringParsesBackToTheSameEntries() {
		Acl acl = AclParser.parse("/doc", "alice,bob:read,write;*:*");
		Acl back = AclParser.parse("/doc", acl.toString());
		assertEquals(acl.getPrincipals(), back.getPrincipals());
		for (String principal : acl.getPrincipals()) {
			assertEquals(acl.getRoles(principal), back.getRoles(principal));
		}
	}
}
