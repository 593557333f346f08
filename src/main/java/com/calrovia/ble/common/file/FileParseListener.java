/*
 * Single callback; UpgradeFileParser calls it on the main looper with a raw List of byte[] frames,
 * which is null on failure.
 */
package com.calrovia.ble.common.file;

import java.util.List;

/**
 * Result of reading an upgrade image into frames: the image size in bytes, the frames (byte[] each)
 * with their count and the image itself; on failure no frames and the reason.
 */
public interface FileParseListener {

	void onParseResult(int imageSize, List frameQueue, int frameCount, byte[] sourceByte, String errorMessage);
}
