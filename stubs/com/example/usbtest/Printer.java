// Stand-in for the USB receipt printer, a device: a UsbDevice with two interfaces of two bulk endpoints each,
// attached through Robolectric's ShadowUsbManager. What the app sent is read back from Robolectric's
// ShadowUsbDeviceConnection on the connection that the activity opened.
package com.example.usbtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Printer {
	public static UsbDevice attach(int vendorId, boolean permitted) {
		UsbInterface[] interfaces = new UsbInterface[2];
		for (int i = 0; i < interfaces.length; i++) {
			interfaces[i] = new UsbInterface(i, 0, null, 7, 1, 2);
			// index 0 reads from the printer, index 1 writes to it
			interfaces[i].setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
		}
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
		config.setInterfaces(interfaces);
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 20497, 7, 1, 2, null, "Printer", "1.0",
				new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	/** What the app wrote on its open connection, waiting for the print thread; empty when it opened none. */
	public static byte[] received(Activity activity) throws IOException {
		UsbDeviceConnection connection = ReflectionHelpers.getField(activity, "connection");
		if (connection == null) {
			return new byte[0];
		}
		byte[] buffer = new byte[1024];
		int count = shadowOf(connection).getOutgoingDataStream().read(buffer);
		return Arrays.copyOf(buffer, Math.max(count, 0));
	}
}
