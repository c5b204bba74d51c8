// Stand-in for the camera SDK's recording-file info (com.Player.Source.TMp4FileInfo): the length in ms.
package com.Player.Source;

public class TMp4FileInfo {
	public int totaltime;
}
