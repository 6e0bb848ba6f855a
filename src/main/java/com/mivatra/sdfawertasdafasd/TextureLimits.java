/*
 * Two mutable static ints shared by the whole process; nothing here guards concurrent writes.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * The largest bitmap a hardware canvas draws, as MaxTextureSizeLinearLayout read it from its first
 * canvas. Both stay 0 until then.
 */
public class TextureLimits {

	public static int maxWidth;
	public static int maxHeight;

}
