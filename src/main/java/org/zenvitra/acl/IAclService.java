/*
 * Declares an access-control service for groups, their members, per-resource role grants to
 * principals, role checks, adding, removing and looking up whole ACLs, and listing queries. The
 * boolean methods in the file-based implementation return false when nothing was changed or found.
 */
package org.zenvitra.acl;

public interface IAclService {
	public abstract boolean addGroup(String groupName);

	public abstract boolean removeGroup(String groupName);

	boolean addMember(String groupName, String member);

	public abstract boolean removeMember(String groupName, String member);

	public abstract boolean addRole(String resource, String principal,
			String role);

	public abstract boolean removeRole(String resource, String principal,
			String role);

	/**
	 * In the file-based implementation, this is the only method that uses the prefix-matching
	 * mode.
	 */
	public abstract boolean hasRole(String resource, String principal,
			String role); 

	public abstract boolean isMember(String groupName, String member);

	public abstract boolean isGroup(String groupName);

	public abstract Acl getAcl(String resource);

	public abstract boolean addAcl(Acl acl);

	public abstract boolean removeAcl(String resource);

	String[] getGroupsList();

	String[] getGroupUsers(String groupName);

	String[] getMemberGroups(String member);

	void shutdown();

}
