/*
 * Keeps ACLs and user groups in memory and mirrors them to files in one folder. All ACLs go to
 * acl.txt as properties mapping each resource to its spec string, and each group goes to its own
 * ".group" file with one member per line. The constructor checks or creates the folder, then init
 * loads the groups and the ACLs. Each mutating method changes the maps first and then rewrites the
 * affected file. hasRole finds the resource's ACL by exact name, or by the longest registered
 * prefix in "longest-start-with" mode, and grants through a direct entry, the "*" principal, or a
 * group the principal belongs to.
 */
package org.zenvitra.acl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.zenvitra.utils.PropertiesHelper;
import org.zenvitra.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclServiceFileImpl implements IAclService {
	private final Logger _logger = LoggerFactory.getLogger(getClass());
	private static final String RESOURCE_MATCHING_SINGLE = "single";
	private static final String RESOURCE_MATCHING_LONGEST_START_WITH = "longest-start-with";
	private static final String ACL_FILE = "acl.txt";
	private static final String GROUP_POSTFIX = ".group";
	private File _aclFolder = null;
	private String _resourceMatching = RESOURCE_MATCHING_SINGLE;
	private Properties _aclProperties = null;
	private File _aclFile = null;
	/**
	 * Keyed by resource name; these are the only ACLs that saveAcl writes out.
	 */
	private Map<String, Acl> _acls = new ConcurrentHashMap<String, Acl>();
	private Map<String, Set<String>> _groups = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Maps a requested resource to the ACL its longest prefix chose. saveAcl clears it, so a
	 * cached choice never outlives a change to _acls.
	 */
	private Map<String, Acl> _aclsLongestMatchCache = new ConcurrentHashMap<String, Acl>();
	private final FileFilter _groupFilter = new AndFileFilter(FileFilterUtils.suffixFileFilter(GROUP_POSTFIX),
			FileFilterUtils.fileFileFilter());

	public AclServiceFileImpl(File aclFolder_, String resourceMatching_) throws IOException {

		_logger.info(String.format("Got aclFolder: %s", aclFolder_));

		this._aclFolder = aclFolder_;

		if (this._aclFolder == null) {
			throw new IllegalArgumentException("Got null aclFolder!");
		}

		// A missing folder is created together with an empty acl.txt. createNewFile returns false
		// if the file already exists, and that case throws here.
		if (!this._aclFolder.exists()) {
			FileUtils.forceMkdir(aclFolder_);
			File aclFile = new File(this._aclFolder, ACL_FILE);
			if (!aclFile.createNewFile()) {
				throw new IllegalArgumentException("Unable to initialize an acl file!");
			}
		}

		if (!this._aclFolder.isDirectory()) {
			throw new IllegalArgumentException(this._aclFolder + " is not a folder!");
		}
		if (!this._aclFolder.canWrite() || !this._aclFolder.canRead()) {
			throw new IllegalArgumentException(this._aclFolder + " is not R/W!");
		}

		this._resourceMatching = resourceMatching_;

		// Any value other than "longest-start-with", including an unknown one, behaves as exact
		// matching in hasRole.
		if (StringUtil.isEmpty(this._resourceMatching)) {
			this._resourceMatching = RESOURCE_MATCHING_SINGLE;
			_logger.info(String.format("Got empty resourceMatching! Using %s", this._resourceMatching));
		}

		init();
	}

	@Override
	public boolean isMember(String groupName, String member) {
		Set<String> group = this._groups.get(groupName);
		if (group == null) {
			return false;
		}
		return group.contains(member);
	}

	@Override
	public Acl getAcl(String resource) {
		return getAcl(resource, false);
	}

	@Override
	public boolean addAcl(Acl acl) {
		String res = acl.getResource();
		if (!_acls.containsKey(res)) {
			_acls.put(res, acl);
			saveAcl();
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAcl(String resource) {
		if (_acls.containsKey(resource)) {
			_acls.remove(resource);
			saveAcl();
			return true;
		}
		return false;
	}

	@Override
	public boolean hasRole(String resource, String principal, String role) {
		Acl acl;

		if (this._resourceMatching.equals(RESOURCE_MATCHING_LONGEST_START_WITH)) {
			acl = this._aclsLongestMatchCache.get(resource);
			if (acl == null) {
				String longestMatch = null;
				for (Map.Entry<String, Acl> ent : this._acls.entrySet()) {
					String key = ent.getKey();
					// The match is a plain string prefix. With keys "/a" and "/a/b", the resource
					// "/a/b/c" matches both and takes "/a/b" because it is longer. "/ab" also
					// matches "/a".
					if (resource.startsWith(key) && (longestMatch == null || longestMatch.length() < key.length())) {
						longestMatch = key;
						acl = ent.getValue();
					}
				}
				// Only hits are cached, so a resource with no matching key is rescanned on every
				// call.
				if (longestMatch != null) {
					this._aclsLongestMatchCache.put(resource, acl);
				}
			}
			if (acl != null) {
				return hasRole(acl, principal, role);
			}
		} else {
			// Exact mode finds no ACL when the resource is not a registered key, and then denies.
			acl = this._acls.get(resource);
			if (acl != null) {
				return hasRole(acl, principal, role);
			}
		}

		return false;
	}

	@Override
	public boolean isGroup(String groupName) {
		return this._groups.containsKey(groupName);
	}

	@Override
	public boolean addGroup(String groupName) {
		if (this._groups.containsKey(groupName)) {
			String msg = "Group '" + groupName + "' already exists!";
			_logger.warn(msg);
			return false;
		}
		try {
			// createNewFile returns false when the group file already exists on disk, even if the
			// map has no entry for it. In that case the group is not registered.
			File group = new File(_aclFolder, groupName + GROUP_POSTFIX);
			if (!group.createNewFile()) {
				return false;
			}
			this._groups.put(groupName, new HashSet<String>());
			return true;
		} catch (IOException ex) {
			_logger.error("Failed", ex);
			return false;
		}
	}

	@Override
	public boolean removeGroup(String groupName) {
		File group = new File(_aclFolder, groupName + GROUP_POSTFIX);
		// The map entry is removed only after the file is deleted, so a failed delete leaves the
		// group in place.
		if (group.delete()) {
			this._groups.remove(groupName);
			return true;
		}
		return false;
	}

	@Override
	public boolean addMember(String groupName, String member) {
		Set<String> group = this._groups.get(groupName);
		if (group == null) {
			String msg = "Group '" + groupName + "' does not exists!";
			_logger.warn(msg);
			return false;
		}
		if (group.contains(member)) {
			String msg = "Member '" + member + "' already exists!";
			_logger.warn(msg);
			return false;
		}
		group.add(member);
		saveGroup(groupName);
		return true;
	}

	@Override
	public boolean removeMember(String groupName, String member) {
		Set<String> group = this._groups.get(groupName);
		if (group == null) {
			String msg = "Group [" + groupName + "] does not exists!";
			_logger.warn(msg);
			return false;
		}
		if (!group.contains(member)) {
			String msg = "Member [" + member + "] does not exists!";
			_logger.warn(msg);
			return false;
		}
		group.remove(member);
		saveGroup(groupName);
		return true;
	}

	@Override
	public boolean addRole(String resource, String principal, String role) {
		// Passing true creates and saves an empty ACL for an unknown resource, so addRole works on
		// any non-null resource name.
		Acl acl = getAcl(resource, true);
		if (acl == null) {
			return false;
		}
		Set<String> roles = acl.getRoles(principal);
		// A principal that already holds the role returns false without rewriting the file.
		if (roles != null && roles.contains(role)) {
			return false;
		} else {
			acl.addRole(principal, role);
			saveAcl();
			return true;
		}
	}

	@Override
	public boolean removeRole(String resource, String principal, String role) {
		// This lookup never creates an ACL and always matches the exact resource name, whatever
		// the matching mode.
		Acl acl = getAcl(resource);
		if (acl == null) {
			return false;
		}
		Set<String> roles = acl.getRoles(principal);
		if (roles != null && roles.remove(role)) {
			if (roles.isEmpty()) {
				// Removing through the key-set view deletes the principal's map entry, so it
				// prints nothing instead of "name:;".
				acl.getPrincipals().remove(principal);
			}
			saveAcl();
			return true;
		} else {
			return false;
		}
	}

	private void init() {
		_logger.info("Started");

		if (!this._aclFolder.exists()) {
			_logger.info("Acl folder does not exists [" + this._aclFolder + "]! Creating ...");
			try {
				this._aclFolder.mkdir();
			} catch (Exception e) {
				_logger.error("Failed", e);
				return;
			}
		}

		// _aclFile must be set before loadAcl, and loadAcl must run before any saveAcl, because
		// saveAcl uses _aclProperties.
		this._aclFile = new File(this._aclFolder, ACL_FILE);

		loadGroups();
		loadAcl();
	}

	@Override
	public String[] getGroupsList() {
		String[] groups = new String[_groups.size()];
		_groups.keySet().toArray(groups);
		// The names come back sorted. getGroupUsers and getMemberGroups return names in the order
		// the map iterates.
		Arrays.sort(groups);
		return groups;
	}

	@Override
	public String[] getGroupUsers(String groupName) {
		Set<String> group = this._groups.get(groupName);
		if (group == null) {
			// An unknown group gives an empty array, not null.
			group = Collections.emptySet();
		}
		String[] users = new String[group.size()];
		group.toArray(users);
		return users;
	}

	@Override
	public String[] getMemberGroups(String member) {
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, Set<String>> ent : this._groups.entrySet()) {
			Set<String> group = ent.getValue();
			if (group.contains(member)) {
				list.add(ent.getKey());
			}
		}
		String[] groups = new String[list.size()];
		list.toArray(groups);
		return groups;
	}

	private Acl getAcl(String resource, boolean create) {
		if (resource == null) {
			return null;
		}
		Acl acl = this._acls.get(resource);
		// Only addRole passes true. The public getAcl passes false and returns null for unknown
		// resources.
		if (acl == null && create) {
			acl = Acl.valueOf(resource);
			this._acls.put(resource, acl);
			saveAcl();
		}
		return acl;
	}

	private boolean hasRole(Acl acl, String principal, String role) {
		Set<String> roles = acl.getRoles(principal);

		// A direct entry decides on its own. If the principal is listed without the role, the loop
		// below, with its "*" principal and group checks, never runs and the call denies. A "*"
		// role grants every role.
		if (roles != null) {
			return roles.contains("*") || roles.contains(role);
		}

		// no direct entry: check the wildcard principal and the groups the principal belongs to
		for (Iterator<String> principalIterator = acl.getPrincipals().iterator(); principalIterator.hasNext();) {

			String key = principalIterator.next();

			if (key.equals("*")) {
				roles = acl.getRoles(key);
				if (roles.contains("*") || roles.contains(role)) {
					return true;
				}
			} else {
				// A key counts as a group only if a group of that name is loaded and has this
				// principal as a member. Any other key is treated as an individual that did not
				// match.
				if (isGroup(key) && isMember(key, principal)) {
					roles = acl.getRoles(key);
					if (roles.contains("*") || roles.contains(role)) {
						return true;
					}
				}
			}

		}

		return false;
	}

	private void saveGroup(String groupName) {
		Set<String> group = this._groups.get(groupName);
		if (group == null) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for (String member : group) {
			buffer.append(member);
			buffer.append("\n");
		}

		FileOutputStream fos = null;
		try {
			File groupF = new File(this._aclFolder, groupName + GROUP_POSTFIX);
			fos = new FileOutputStream(groupF);
			// getBytes uses the platform default charset, and loadGroups reads through FileReader,
			// which also uses the default.
			fos.write(buffer.toString().getBytes());
			fos.flush();

		} catch (Exception e) {
			_logger.error("Failed", e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	private void loadGroups() {
		File[] files = this._aclFolder.listFiles(this._groupFilter);
		// The map is cleared before listing, so a folder with no group files leaves no groups.
		this._groups.clear();
		if (files == null || files.length == 0) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String group = file.getName();
			// The group name is the file name before its last ".group". For example,
			// "admins.group" gives "admins".
			int pos = group.lastIndexOf(GROUP_POSTFIX);
			group = group.substring(0, pos);
			Set<String> users = new HashSet<String>();

			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);

				String line = null;
				while (true) {
					line = br.readLine();
					if (line == null) {
						break;
					}
					// Lines starting with "#" are comments. Every other line, including a blank
					// one, is stored as a member.
					if (line.startsWith("#")) {
						continue;
					}
					users.add(line);
				}
				// The group is registered only after its whole file has been read, so a read error
				// leaves that group out.
				this._groups.put(group, users);
			} catch (Exception e) {
				_logger.error("Failed", e);
			} finally {
				IOUtils.closeQuietly(br);
				IOUtils.closeQuietly(fr);
			}
		}
	}

	private void saveAcl() {
		// Any ACL change can alter which prefix is longest, so the cached matches are dropped
		// before the file is rewritten.
		this._aclsLongestMatchCache.clear();
		this._aclProperties.clear();
		for (Acl acl : this._acls.values()) {
			// Each property is rebuilt from Acl.toString, so acl.txt always holds the current map
			// and never any earlier entries.
			this._aclProperties.setProperty(acl.getResource(), acl.toString());
		}
		PropertiesHelper.saveProperties(this._aclProperties, this._aclFile);
	}

	private boolean loadAcl() {
		this._acls.clear();
		this._aclProperties = PropertiesHelper.loadProperties(this._aclFile);
		if (this._aclProperties != null) {
			for (Map.Entry<Object, Object> ent : this._aclProperties.entrySet()) {
				String resource = (String) ent.getKey();
				String aclStr = (String) ent.getValue();
				Acl acl = AclParser.parse(resource, aclStr);
				this._acls.put(resource, acl);
			}
		} else {
			// A null load result becomes an empty Properties, so saveAcl can still clear and fill
			// it.
			this._aclProperties = new Properties();
		}
		return true;
	}

	@Override
	public void shutdown() {
		// Only the in-memory state is cleared; the files on disk stay as they are.
		this._aclProperties.clear();
		this._acls.clear();
		this._aclsLongestMatchCache.clear();
		this._groups.clear();
	}
}
