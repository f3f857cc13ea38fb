/*
 * Exercises AclServiceFileImpl on a JUnit temporary folder, checking that groups, members, roles
 * and whole ACLs are stored in files there. Tests often open a second service on the same folder
 * while the first is still live, so what the second sees is exactly what was saved. Two matching
 * modes are covered: "single" and a null mode only look at the exact resource, while
 * "longest-start-with" uses the ACL whose resource is the longest prefix of the path asked.
 */
package org.zenvitra.acl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AclServiceFileImplTest {
	/**
	 * JUnit supplies a fresh empty folder per test; one test points this field at a subfolder
	 * before opening.
	 */
	@TempDir
	File _dir;

	private IAclService open(String matching_) throws Exception {
		return new AclServiceFileImpl(_dir, matching_);
	}

	@Test
	public void opensANewFolderAndShutsDown() throws Exception {
		// This subfolder does not exist yet, so the constructor must create it along with an empty
		// acl.txt, as the next assertion checks.
		_dir = new File(_dir, "new");
		IAclService service = open("single");
		assertEquals(0, new File(_dir, "acl.txt").length());
		service.addGroup("staff");
		service.addRole("/doc", "staff", "read");
		service.shutdown();
		// After shutdown the service no longer reports the group or ACL it held a moment before.
		assertFalse(service.isGroup("staff"));
		assertNull(service.getAcl("/doc"));
	}

	@Test
	public void refusesANullFolderAndAPlainFile() throws Exception {
		// Construction rejects both a null folder and a path that is a regular file.
		assertThrows(IllegalArgumentException.class, () -> new AclServiceFileImpl(null, "single"));
		File file = new File(_dir, "plain");
		FileUtils.touch(file);
		assertThrows(IllegalArgumentException.class, () -> new AclServiceFileImpl(file, "single"));
	}

	@Test
	public void groupsAreFilesThatOutliveAReopen() throws Exception {
		IAclService service = open("single");
		assertTrue(service.addGroup("staff"));
		assertTrue(service.addGroup("admins"));
		assertFalse(service.addGroup("staff"));
		// Each group is stored as its name plus ".group"; a reopened service lists admins before
		// staff although staff was added first.
		assertTrue(new File(_dir, "staff.group").isFile());
		assertArrayEquals(new String[] { "admins", "staff" }, open("single").getGroupsList());
		assertTrue(service.removeGroup("admins"));
		assertFalse(service.removeGroup("admins"));
		assertFalse(open("single").isGroup("admins"));
	}

	@Test
	public void membersAreSavedToTheGroupFile() throws Exception {
		IAclService service = open("single");
		service.addGroup("staff");
		service.addGroup("admins");
		assertTrue(service.addMember("staff", "alice"));
		assertTrue(service.addMember("admins", "alice"));
		// A duplicate member and a group that does not exist both give false with no change.
		assertFalse(service.addMember("staff", "alice"));
		assertFalse(service.addMember("nobody", "alice"));
		assertTrue(service.isMember("staff", "alice"));
		assertEquals(new HashSet<String>(Arrays.asList("staff", "admins")),
				new HashSet<String>(Arrays.asList(service.getMemberGroups("alice"))));
		assertTrue(service.removeMember("admins", "alice"));
		assertFalse(service.removeMember("admins", "alice"));
		assertFalse(service.removeMember("nobody", "alice"));
		// The reopened service shows removeMember rewrote the admins group file while staff kept
		// alice.
		assertArrayEquals(new String[] { "alice" }, open("single").getGroupUsers("staff"));
		assertEquals(0, open("single").getGroupUsers("admins").length);
	}

	@Test
	public void reopenSkipsCommentLinesOfAGroupFile() throws Exception {
		// The comment line of this hand-written group file is skipped on load, leaving alice as
		// the only member.
		FileUtils.writeStringToFile(new File(_dir, "staff.group"), "# the staff\nalice\n", StandardCharsets.UTF_8);
		IAclService service = open("single");
		assertArrayEquals(new String[] { "alice" }, service.getGroupUsers("staff"));
	}

	@Test
	public void rolesAreSavedAndFalseWhenNothingChanges() throws Exception {
		IAclService service = open("single");
		// Removing from a resource with no ACL returns false and does not create an empty one.
		assertFalse(service.removeRole("/doc", "alice", "read"));
		assertNull(service.getAcl("/doc"));
		assertTrue(service.addRole("/doc", "alice", "read"));
		assertFalse(service.addRole("/doc", "alice", "read"));
		assertTrue(open("single").hasRole("/doc", "alice", "read"));
		// bob has no entry on /doc, so nothing changes and the result is false.
		assertFalse(service.removeRole("/doc", "bob", "read"));
		assertTrue(service.removeRole("/doc", "alice", "read"));
		assertFalse(service.removeRole("/doc", "alice", "read"));
		assertFalse(open("single").hasRole("/doc", "alice", "read"));
	}

	@Test
	public void singleMatchingChecksDirectGroupAndWildcardEntries() throws Exception {
		IAclService service = open(null);
		service.addGroup("staff");
		service.addMember("staff", "alice");
		service.addMember("staff", "bob");
		// Entries grant by group (staff), directly (bob), to everyone (*), all roles to carol (*),
		// and to ghosts, which is not a group alice belongs to.
		service.addAcl(AclParser.parse("/doc", "staff:read,write;bob:read;*:list;carol:*;ghosts:delete"));
		assertTrue(service.hasRole("/doc", "alice", "write"));
		assertTrue(service.hasRole("/doc", "alice", "list"));
		assertTrue(service.hasRole("/doc", "dave", "list"));
		assertFalse(service.hasRole("/doc", "dave", "read"));
		assertTrue(service.hasRole("/doc", "carol", "anything"));
		// bob's own entry decides over the group entry
		assertFalse(service.hasRole("/doc", "bob", "write"));
		// bob's direct entry also hides the * entry, so list is denied to him while dave gets it.
		assertFalse(service.hasRole("/doc", "bob", "list"));
		assertFalse(service.hasRole("/doc", "alice", "delete"));
		// Exact matching means /doc/sub does not inherit from /doc.
		assertFalse(service.hasRole("/doc/sub", "alice", "read"));
		assertFalse(service.hasRole("/other", "carol", "read"));
	}

	@Test
	public void longestStartWithMatchingPicksTheLongestPrefixAndSeesChanges() throws Exception {
		IAclService service = open("longest-start-with");
		service.addRole("/app", "alice", "read");
		service.addRole("/app/admin", "bob", "read");
		assertTrue(service.hasRole("/app/x", "alice", "read"));
		// /app/admin/x matches both prefixes and the longer /app/admin wins, so alice's read on
		// /app does not apply.
		assertFalse(service.hasRole("/app/admin/x", "alice", "read"));
		assertTrue(service.hasRole("/app/admin/x", "bob", "read"));
		assertFalse(service.hasRole("/other", "alice", "read"));
		service.removeAcl("/app/admin");
		// With /app/admin removed, /app is the longest prefix again.
		assertTrue(service.hasRole("/app/admin/x", "alice", "read"));
		service.addRole("/app", "alice", "write");
		// The new role counts without reopening, so lookups use the current ACLs.
		assertTrue(service.hasRole("/app/admin/x", "alice", "write"));
	}

	@Test
	public void wholeAclsAreAddedRemovedAndOutliveAReopen() throws Exception {
		IAclService service = open("single");
		Acl acl = AclParser.parse("/doc", "alice,bob:read,write;*:list");
		assertTrue(service.addAcl(acl));
		// A resource that already has an ACL is refused, and the reopened copy still holds the
		// first one.
		assertFalse(service.addAcl(AclParser.parse("/doc", "carol:read")));
		Acl reopened = open("single").getAcl("/doc");
		assertEquals(acl.getPrincipals(), reopened.getPrincipals());
		assertEquals(new HashSet<String>(Arrays.asList("read", "write")), reopened.getRoles("bob"));
		assertTrue(service.removeAcl("/doc"));
		assertFalse(service.removeAcl("/doc"));
		assertNull(open("single").getAcl("/doc"));
	}

	@Test
	public void aRoleChangeForOnePrincipalLeavesTheOthersOfItsEntry() throws Exception {
		IAclService service = open("single");
		service.addAcl(AclParser.parse("/doc", "alice,bob:read"));
		service.addRole("/doc", "alice", "write");
		service.removeRole("/doc", "alice", "read");
		// alice and bob shared one entry; changing alice's roles leaves bob with read and without
		// write.
		assertFalse(service.hasRole("/doc", "bob", "write"));
		assertTrue(service.hasRole("/doc", "bob", "read"));
	}
}
