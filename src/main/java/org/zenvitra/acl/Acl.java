/*
 * Stores the role grants for one resource as a concurrent map from principal name to a set of role
 * names. AclParser fills it from text, the service changes it, and toString writes it back in the
 * format the parser reads.
 */
package org.zenvitra.acl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Acl {
	/**
	 * Keys are principal names, which the service also treats as group names or the "*" wildcard.
	 * ConcurrentHashMap rejects null keys, so add and addRole need a non-null principal.
	 */
	private final Map<String, Set<String>> _acl = new ConcurrentHashMap<String, Set<String>>();
	private final String _resource;

	static Acl valueOf(String resource_) {
		return new Acl(resource_);
	}

	private Acl(String resource_) {
		this._resource = resource_;
	}

	public String getResource() {
		return _resource;
	}

	public Set<String> getRoles(String principal_) {
		if (principal_ == null) {
			return null;
		} else {
			return this._acl.get(principal_);
		}
	}

	public void add(String principal, Set<String> roles_) {
		this._acl.put(principal, roles_);
	}

	public Set<String> getPrincipals() {
		return this._acl.keySet();
	}

	/**
	 * On a principal's first role this creates an empty set and registers it, then changes that
	 * stored set in place.
	 */
	public void addRole(String principal, String role_) {
		Set<String> roles = this._acl.get(principal);
		if (roles == null) {
			roles = new HashSet<String>();
			add(principal, roles);
		}
		roles.add(role_);
	}

	/**
	 * Each principal prints as "name:role1,role2,;" with a comma after every role. For example,
	 * alice with {read} gives "alice:read,;", which AclParser reads back because StringTokenizer
	 * skips the empty token after the last comma. A principal with no roles prints "bob:;", which
	 * the parser logs and skips.
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		for (Iterator<String> it = this._acl.keySet().iterator(); it.hasNext();) {
			String principal = it.next();
			buff.append(principal);
			buff.append(":");
			for (Iterator<String> roleIterator = this._acl.get(principal).iterator(); roleIterator.hasNext();) {
				buff.append(roleIterator.next());
				buff.append(",");
			}
			buff.append(";");
		}
		return buff.toString();
	}
}
