// Stand-in for the camera SDK's login parameters (com.Player.Source.TLoginParam): a plain holder.
package com.Player.Source;

public class TLoginParam {
	public int iClientType;
	public String sDevModel;
	public String sDevVersion;
	public String sClientCustomFlag;
	public String sClientLanguage;
}
