package com.calrovia.ble.common.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

	private File write(String name, byte[] content) throws IOException {
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	private void parse(File file) throws InterruptedException {
		controller.init(file, "AA:BB:CC:DD:EE:FF");
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void hexImageIsCutIntoFramesOfItsDataRecords() throws Exception {
		String hex = ":020000040000FA\n:10000000000102030405060708090A0B0C0D0E0F78\r\n"
				+ ":0900100010111213141516171833\n:00000001FF\n:0100000001FE\n";
		parse(write("A1_1.hex", hex.getBytes("US-ASCII")));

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

	@Test
	public void binaryImageIsTakenAsItIs() throws Exception {
		byte[] image = new byte[41];
		image[40] = 7;
		parse(write("apollo.bin", image));

		assertEquals(41, imageSize);
		assertEquals(3, frameCount);
		assertArrayEquals(new byte[] { 7 }, (byte[]) frames.get(2));
	}

	@Test
	public void hexRecordWithWrongChecksumFailsTheParse() throws Exception {
		parse(write("A1_1.hex", ":0900100010111213141516171834\n".getBytes("US-ASCII")));

		assertNotNull(error);
		assertNull(frames);
		assertEquals(0, imageSize);
	}
}
