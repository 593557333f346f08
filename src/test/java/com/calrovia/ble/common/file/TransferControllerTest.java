package com.calrovia.ble.common.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TransferControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int imageSize;
	private List frames;
	private int frameCount;
	private String error;
	private final CountDownLatch done = new CountDownLatch(1);

	private final TransferController controller = new TransferController(new FileParseListener() {
		@Override
		public void onParseResult(int size, List frameQueue, int count, byte[] sourceByte, String errorMessage) {
			imageSize = size;
			frames = frameQueue;
			frameCount = count;
			error = errorMessage;
			done.countDown();
		}
	});

	@Test
	public void hexImageIsCutIntoFramesOfItsDataRecords() throws Exception {
		String hex = ":020000040000FA\n:10000000000102030405060708090A0B0C0D0E0F78\r\n"
				+ ":0900100010111213141516171833\n:00000001FF\n:0100000001FE\n";
		File file = Files.write(folder.newFile("A1_1.hex").toPath(), hex.getBytes("US-ASCII")).toFile();
		controller.init(file, "AA:BB:CC:DD:EE:FF");
		// the image is read on its own thread
		assertTrue(done.await(30, TimeUnit.SECONDS));

		assertNull(error);
		assertEquals(25, imageSize);
		assertEquals(2, frameCount);
		byte[] first = new byte[20];
		for (int i = 0; i < 20; i++) {
			first[i] = (byte) i;
		}
		assertArrayEquals(first, (byte[]) frames.get(0));
		assertArrayEquals(new byte[] { 20, 21, 22, 23, 24 }, (byte[]) frames.get(1));
	}
}
