/*
 * Keeps an offset between SNTP server time and the device's elapsed-since-boot clock, and answers
 * time queries from it. sync() starts a background query when no offset exists yet or the
 * configured server or port differs from the last one used. A shared lock ensures at most one
 * query thread runs at a time.
 */
package tv.tok.util;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import tv.tok.AppConfig;
import tv.tok.net.SntpClient;

public class ServerClock
{
	private final static Object lock = new Object();
	private static long offsetMillis = 0;
	private static Thread syncThread = null;
	private static String syncedHost = null;
	private static int syncedPort = 0;
	
	public static void sync()
	{
		synchronized (lock)
		{
			if (AppConfig.ntpEnabled == false)
			{
				return;
			}
			
			if (offsetMillis == 0 || syncedHost == null || syncedPort == 0 || !syncedHost.equals(AppConfig.ntpServer) || syncedPort != AppConfig.ntpPort)
			{
				if (syncThread == null)
				{
					syncThread = new Thread(
						new Runnable() {
							@Override
							public void run()
							{
								SntpClient sntpClient = new SntpClient();
								try
								{
									if (sntpClient.requestTime(InetAddress.getByName(AppConfig.ntpServer), AppConfig.ntpPort, 5000))
									{
										// currentTimeMillis adds this offset to elapsedRealtime to
										// produce server time. A failed or unresolvable request
										// leaves the earlier offset, host and port as they were.
										offsetMillis = sntpClient.getNtpTime() - sntpClient.getNtpTimeReference();
										syncedHost = AppConfig.ntpServer;
										syncedPort = AppConfig.ntpPort;
									}
								}
								catch (UnknownHostException ex)
								{
								}
								
								// Clearing the thread under the lock lets a later sync() start a
								// new query.
								synchronized (lock)
								{
									syncThread = null;
								}
							}
						}
					);
					syncThread.start();
				}
			}
		}
	}
	
	public static long currentTimeMillis()
	{
		// An offset of zero or less counts as not yet synced, so the device clock is used instead.
		if (!AppConfig.ntpEnabled)
			return System.currentTimeMillis();
		else if (offsetMillis > 0)
			return SystemClock.elapsedRealtime() + offsetMillis;
		else
			return System.currentTimeMillis();
	}
	
	public static Date currentDate()
	{
		if (offsetMillis > 0)
			return new Date(SystemClock.elapsedRealtime() + offsetMillis);
		else
			return new Date();
	}
	
}
