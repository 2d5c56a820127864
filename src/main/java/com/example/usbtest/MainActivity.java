/*
 * Sends a fixed GBK-encoded text block over a bulk endpoint to an attached USB device whose vendor
 * id is 1046. initUI wires the button and registers a receiver for the permission reply and for
 * attach and detach broadcasts. A button press or an attach event calls LogDevices(true), which
 * finds the device and either prints at once or asks for permission; the receiver finishes the
 * print when permission is granted. doPrint closes any earlier connection through releaseCon,
 * opens and claims the device, then runs the transfer on a new thread that reports a result code
 * to the handler.
 */
package com.example.usbtest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements OnClickListener {
	private Button button;
	private UsbManager usbManager;
	private UsbDevice usbDevTest;
	private TextView testTv;
	private HashMap<String, UsbDevice> usbDevices;
	/**
	 * The permission PendingIntent and the receiver filter share this action, so the system's
	 * permission reply comes back to mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	private UsbInterface intf;
	private UsbDeviceConnection connection;
	/**
	 * Encoded once in initUI; it stays null if GBK is not supported.
	 */
	private byte[] bytes;
	/**
	 * Timeout in milliseconds for bulkTransfer, so each transfer waits at most 4 seconds.
	 */
	private static int TIMEOUT = 4000;
	/**
	 * Passed to claimInterface so that a kernel driver bound to the interface is detached if
	 * needed.
	 */
	private boolean forceClaim = true;
	private UsbEndpoint endpoint;
	public interface PrintCallBack{
		public void printCall();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initUI();
	}
	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the output.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream  baos=new  ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);   
		return  baos.toByteArray();  
	}
	@SuppressLint("NewApi")
	private void initUI() {
		button = findViewById(R.id.button);
		testTv = findViewById(R.id.test);
		try {
			// GBK gives the Chinese characters double-byte codes, and the four trailing newlines
			// end the block with blank lines.
			bytes = "start to print!!!asdf\n打印成功了\n哈呵哈呵哈呵哈呵哈呵哈呵哈呵哈呵~打多点打多点打多点打多点打多点打多点\n\n\n\n".getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		button.setOnClickListener(this);
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// 获取USB设备名
		usbDevices = new HashMap<String, UsbDevice>();
		// The system fires this broadcast after requestPermission, carrying the user's answer and
		// the device as extras.
		mPermissionIntent = PendingIntent.getBroadcast(MainActivity.this, 0,new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);
		// Passing false only refreshes the device text, so nothing prints at startup.
		LogDevices(false);
	}

	/**
	 * Receives the permission reply and the attach and detach broadcasts.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("监听");
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				LogDevices(true);
			}
			if (ACTION_USB_PERMISSION.equals(action)) {
				System.out.println("获取权限");
				synchronized (this) {
					// A denied request, or a reply without a device, is dropped and nothing
					// prints.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) != null) {
							doPrint(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
						}
					}
				}
			}
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				System.out.println("断开");
				releaseCon();
			}
		}
	};
	/**
	 * Rebuilds usbDevices from the current list and clears the text on each call, so detached
	 * devices never stay listed. It returns null when no device matches.
	 */
	private UsbDevice getDevice() {
		usbDevices.clear();
		testTv.setText("");
		usbDevices.putAll(usbManager.getDeviceList());
		// pick the first attached device with vendor id 1046
		for (UsbDevice device : usbDevices.values()) {
			// Converts the int vendor id to a decimal string, so 1046 matches "1046".
			if ("1046".equals(device.getVendorId() + "")) {
				testTv.append("可用USB设备连接：" + "\n" + "设备名：" + device.getDeviceName()
						+ "\n" + "身份证：" + device.getVendorId() + "\n" + "产品编号："
						+ device.getProductId() + "\n");
				return device;
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	public void LogDevices(boolean isPrint) {
		usbDevTest = getDevice();
		if (isPrint) {
			if (usbDevTest != null) {
				if (usbManager.hasPermission(usbDevTest)) {
					doPrint(usbDevTest);
				} else {
					// The print is deferred: the reply arrives as ACTION_USB_PERMISSION and the
					// receiver calls doPrint.
					usbManager.requestPermission(usbDevTest,mPermissionIntent);
				}
			} else {
				Toast.makeText(MainActivity.this, "该手机暂不支持打印", 2000).show();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			LogDevices(true);
			break;
		default:
			break;
		}
		
	}
	private void doPrint(UsbDevice device){
		if (device != null) {
			// Frees the previous connection so that repeated prints do not claim the interface
			// twice. On the first call connection is null, and releaseCon swallows the resulting
			// exception.
			releaseCon();
			// Requires an interface at index 1 that has an endpoint at index 1.
			intf = device.getInterface(1);
			endpoint = intf.getEndpoint(1);
			connection = usbManager.openDevice(device);
			connection.claimInterface(intf, forceClaim);
			
			new Thread(new Runnable() {
				Message msg=handler.obtainMessage();
				int flag;
				@Override
				public void run() {
					try {
						// bulkTransfer returns the number of bytes sent, or a negative value on
						// failure. Above zero maps to code 100, and anything else maps to code
						// 200.
						flag = connection.bulkTransfer(endpoint, bytes,bytes.length, TIMEOUT);
						if(flag>0){
							msg.arg2=100;
							handler.handleMessage(msg);
						}else {
							msg.arg2=200;
							handler.handleMessage(msg);
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}
	}
	/**
	 * Exceptions are swallowed because detach or a print can come before any connection was opened.
	 */
	private void releaseCon() {
		System.out.println("回收");
		try {
			connection.releaseInterface(intf);
			connection.close();
		} catch (Exception e) {
			System.out.println("异常");
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			// Only code 100 logs success; code 200 falls to default and does nothing.
			switch (msg.arg2) {
				case 100:
					System.out.println("打印成功");
				break;
				
				default:
				break;
				}
		}
	};
	@Override
	public void onBackPressed() {
		try {
			// Guarded because onDestroy also unregisters, and a second unregister throws
			// IllegalArgumentException.
			unregisterReceiver(mUsbReceiver);
		} catch (Exception e) {
		}
		finish();	
	}
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mUsbReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
