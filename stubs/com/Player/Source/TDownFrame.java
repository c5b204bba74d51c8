// Stand-in for the camera SDK's downloaded-data frame (com.Player.Source.TDownFrame): the bytes of a whole file.
package com.Player.Source;

public class TDownFrame {
	public byte[] iData;
}
