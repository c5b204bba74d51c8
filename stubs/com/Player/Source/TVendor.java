// Stand-in for the camera SDK's device-vendor entry (com.Player.Source.TVendor).
package com.Player.Source;

public class TVendor {
	public String sVendorName;
	public int dwVendorId;
}
