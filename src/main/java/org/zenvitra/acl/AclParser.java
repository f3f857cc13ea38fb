/*
 * Builds an Acl from a resource name and its spec text. Entries are split on ";", the principals
 * are split from the roles at the first ":", and each side is split on ",". Malformed entries are
 * logged and skipped, and a null spec gives an empty Acl.
 */
package org.zenvitra.acl;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclParser {
	private static Logger _logger = LoggerFactory.getLogger(AclParser.class.getName());

	public static Acl parse(String resource, String sec) {
		Acl acl = Acl.valueOf(resource);

		if (sec != null) {
			// spec format: "who1,who2:role1,role2;who3:role3;..."
			StringTokenizer entryTokenizer = new StringTokenizer(sec, ";");
			while (entryTokenizer.hasMoreTokens()) {
				String token = entryTokenizer.nextToken();
				int pos = token.indexOf(":");
				// A pos of -1 means there is no colon, and 0 means nothing comes before it, so no
				// principal is named.
				if (pos <= 0) {
					_logger.warn("Got bad security spec [" + token + "]. Missing \":\"!");
					continue;
				}
				String who = token.substring(0, pos);
				// A colon as the last character means no roles follow, so the entry is dropped
				// rather than granting an empty set.
				if (pos == token.length() - 1) {
					_logger.warn("Got bad security spec [" + token + "]. Missing roles!");
					continue;
				}
				String roleStr = token.substring(pos + 1).trim();
				Set<String> roles = new HashSet<String>();
				StringTokenizer roleTokenizer = new StringTokenizer(roleStr, ",");
				while (roleTokenizer.hasMoreTokens()) {
					roles.add(roleTokenizer.nextToken().trim());
				}
				StringTokenizer principalTokenizer = new StringTokenizer(who, ",");
				while (principalTokenizer.hasMoreTokens()) {
					// Each principal gets its own copy of the role set, so a later addRole on one
					// principal leaves the others unchanged. For example, "a,b:r" gives a→{r} and
					// b→{r}. A principal repeated in a later entry has its roles replaced, not
					// merged.
					acl.add(principalTokenizer.nextToken().trim(), new HashSet<String>(roles));
				}
			}
		}
		return acl;
	}
}
