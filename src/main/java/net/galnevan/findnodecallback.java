package net.galnevan;

/**
 * What zutils.findgroupnodes does with each group member that answers: it hands the member to
 * setgroupmember, runs call, and ends the search once shouldwestopsearching says so. The app
 * that searches supplies the subclass.
 */
public abstract class findnodecallback<T> {
	protected node groupmember;
	
	public void setgroupmember(node groupmember) {
		this.groupmember = groupmember;
	}
	
	public abstract T call();
	
	public abstract boolean shouldwestopsearching();
}
