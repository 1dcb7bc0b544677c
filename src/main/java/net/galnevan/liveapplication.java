package net.galnevan;

import io.utils.Utils;

/**
 * An application registered on this node: the program to run for it, and the group it serves.
 */
public class liveapplication {
	public String appname;
	public String groupname;		// null or blank: any group
	public String[] execute;
	public String executeparams;
	
	public boolean anygroup() {
		return Utils.safetrim(groupname).length() == 0;
	}
	
	// the registration key: app name, delimiter, group
	public String key() {
		return appname + ZDefs.delim + Utils.safetrim(groupname);
	}
	
	@Override
	public String toString() {
		return "app: " + appname + " group: " + Utils.safetrim(groupname) + " execute: " + (execute == null ? "" : Utils.unsplit(execute)) + " params: " + Utils.safetrim(executeparams);
	}
}
