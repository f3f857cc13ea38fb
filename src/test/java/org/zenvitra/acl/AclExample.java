package org.zenvitra.acl;

import java.io.File;

/**
 * Example: grants a group a role on "/reports" and asks hasRole. Run it twice on the same folder
 * to see what the first run saved.
 */
public class AclExample {
	public static void main(String[] args_) throws Exception {
		// args_[0] is the folder holding the saved groups and ACLs; longest-start-with lets the
		// /reports entry also answer for /reports/2026.
		IAclService service = new AclServiceFileImpl(new File(args_[0]), "longest-start-with");
		// On a second run these adds print false, because the group, member and role were already
		// saved.
		System.out.println("addGroup(staff): " + service.addGroup("staff"));
		System.out.println("addMember(staff, alice): " + service.addMember("staff", "alice"));
		System.out.println("addRole(/reports, staff, read): " + service.addRole("/reports", "staff", "read"));
		System.out.println("alice read /reports: " + service.hasRole("/reports", "alice", "read"));
		System.out.println("bob read /reports: " + service.hasRole("/reports", "bob", "read"));
		System.out.println("alice read /reports/2026: " + service.hasRole("/reports/2026", "alice", "read"));
		System.out.println("bob read /reports/2026: " + service.hasRole("/reports/2026", "bob", "read"));
		service.shutdown();
	}
}
