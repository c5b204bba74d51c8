// Stand-in for the camera SDK's download time value (com.Player.Source.TDateTime): callers only create it.
package com.Player.Source;

public class TDateTime {
}
