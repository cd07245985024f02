package com.sun.javacard.ant.types;

public class AppletNameAID {

	//AID and name data
	protected String appletname;
	protected String aid;
	
	/** Constructors */
	
	public AppletNameAID() {}
	
	public void setAppletname(String aName){ appletname = aName; }
	public void setAid(String aid) { this.aid = aid; } 
	public String getAppletname() { return appletname; }
	public String getAid() { return aid; }
	
	/** 
	 * Test if this Applet Name / AID pair is null
	 * 
	 * @return true if either applet name or aid are null
	 */
	public boolean isNull() {
		if (appletname == null || aid == null)
			return true;
		else 
			return false;
	}
	
	/** to String functions */
	@Override
	public String toString() {
		// Either field may still be unset, and concatenation then writes "null" in its place, so
		// call isNull() first when both parts are required.
		return appletname + ":" + aid;
	}

}
