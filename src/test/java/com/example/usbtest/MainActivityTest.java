/*
 * Drives MainActivity under Robolectric. Each test may attach a printer with Printer.attach, then
 * launches its own activity and either clicks print or sends USB broadcasts. It then checks the
 * shown text, the latest toast or the bytes read back with Printer.received. Call attach before
 * launch when the startup text or the opened connection should reflect the device. The helpers
 * keep no state between tests.
 */
package com.example.usbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Tests compare this text's GBK bytes, so the trailing newlines count toward the expected
	 * length.
	 */
	private static final String RECEIPT = "start to print!!!asdf\n打印成功了\n哈呵哈呵哈呵哈呵哈呵哈呵哈呵哈呵~打多点打多点打多点打多点打多点打多点\n\n\n\n";

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.test)).getText().toString();
	}

	private void print(MainActivity activity) {
		activity.findViewById(R.id.button).performClick();
	}

	/**
	 * Robolectric queues broadcasts on the main looper, so idling it runs the activity's receivers
	 * before this returns; without it the assertions would see the state from before the
	 * broadcast.
	 */
	private void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The activity's receiver reacts to this action string, which is what lets the reply reach it
	 * in the permission test.
	 */
	private Intent permissionReply(UsbDevice device, boolean granted) {
		return new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
	}

	@Test
	public void launchShowsThePrinterOrNothing() {
		assertEquals("", text(launch()));
		Printer.attach(1046, true);
		assertEquals("可用USB设备连接：\n设备名：/dev/bus/usb/001/002\n身份证：1046\n产品编号：20497\n", text(launch()));
	}

	@Test
	public void printSendsTheGbkReceipt() throws Exception {
		Printer.attach(1046, true);
		MainActivity activity = launch();
		print(activity);
		assertArrayEquals(RECEIPT.getBytes("GBK"), Printer.received(activity));
	}

	@Test
	public void printWithoutAPermittedPrinterSendsNothing() throws Exception {
		MainActivity activity = launch();
		print(activity);
		assertEquals("该手机暂不支持打印", ShadowToast.getTextOfLatestToast());
		// A vendor id of 1045 gets the same toast as having no device at all, so only 1046 counts
		// as the printer here.
		Printer.attach(1045, true);
		ShadowToast.reset();
		print(activity);
		assertEquals("该手机暂不支持打印", ShadowToast.getTextOfLatestToast());
		// With vendor id 1046 but no permission, no toast appears and no bytes arrive; the
		// permission test shows the print then waits for the reply broadcast.
		Printer.attach(1046, false);
		ShadowToast.reset();
		print(activity);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, Printer.received(activity).length);
	}

	@Test
	public void permissionReplyPrintsOnlyWhenGranted() throws Exception {
		UsbDevice device = Printer.attach(1046, false);
		MainActivity activity = launch();
		print(activity);
		broadcast(permissionReply(device, false));
		assertEquals(0, Printer.received(activity).length);
		broadcast(permissionReply(device, true));
		assertArrayEquals(RECEIPT.getBytes("GBK"), Printer.received(activity));
	}

	@Test
	public void attachedPrinterIsShownAndPrints() throws Exception {
		MainActivity activity = launch();
		Printer.attach(1046, true);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertTrue(text(activity).contains("身份证：1046"));
		assertArrayEquals(RECEIPT.getBytes("GBK"), Printer.received(activity));
	}

	@Test
	public void detachReleasesThePrinter() throws Exception {
		Printer.attach(1046, true);
		MainActivity activity = launch();
		// A detach before any print leaves the activity running.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertFalse(activity.isFinishing());
		print(activity);
		// Reads the printed receipt first, so that the later read fails only because the second
		// detach closed the stream.
		Printer.received(activity);
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertEquals("Pipe closed", assertThrows(IOException.class, () -> Printer.received(activity)).getMessage());
	}

	@Test
	public void backUnregistersAndFinishes() {
		MainActivity activity = launch();
		// Back is pressed twice, and only then is the activity expected to be finishing with no
		// receiver left registered.
		activity.onBackPressed();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapBecomesPng() {
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(2, 1, Color.RED);
		byte[] png = launch().Bitmap2Bytes(bitmap);
		Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(3, decoded.getWidth());
		assertEquals(2, decoded.getHeight());
		assertEquals(Color.RED, decoded.getPixel(2, 1));
	}
}
