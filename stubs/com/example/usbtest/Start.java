// The host's part, with Robolectric standing in for the phone: attaches the printer stand-in, launches
// MainActivity, taps print as a user would and shows the screen's text and the receipt the printer received.
package com.example.usbtest;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Printer.attach(1046, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.button).performClick();
		System.out.println(((TextView) activity.findViewById(R.id.test)).getText());
		System.out.println(new String(Printer.received(activity), "GBK"));
	}
}
