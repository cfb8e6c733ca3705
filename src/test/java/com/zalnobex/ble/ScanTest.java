/*
 * Checks what Scan reports for advertisements: each matching device once per scan, with its
 * address, a number, its name and the matched service; nothing for services not asked for; COCARE
 * matched by name; and ReportScan(4) when the scan runs out without StopScan.
 */
package com.zalnobex.ble;

import org.junit.Test;

public class ScanTest extends PluginTestBase
{
	private static final String OTHER = "66:77:88:99:AA:BB";

	@Test
	public void advertisementsAreReportedOncePerScan()
	{
		// The comma-separated list asks for a 16-bit and a 128-bit service at once.
		plugin.Scan("180d,ba11f08c", 10);
		// 16-bit list 180d and the local name "HR"
		advertise(ADDRESS, 3, 0x03, 0x0D, 0x18, 3, 0x09, 'H', 'R');
		// The same advertisement again from the same address brings no second report.
		advertise(ADDRESS, 3, 0x03, 0x0D, 0x18, 3, 0x09, 'H', 'R');
		// 128-bit list, no name
		advertise(OTHER, 17, 0x07, 0xFB, 0x34, 0x9B, 0x5F, 0, 0x80, 0, 0x10, 0x0D, 0x0B, 0x14, 0x5F, 0x8C, 0xF0, 0x11, 0xBA);
		// a service not asked for
		advertise("12:34:56:78:9A:BC", 3, 0x03, 0x10, 0x18);
		assertSent("ReportMacadressFound(" + ADDRESS + ",1,HR,180d)",
				"ReportMacadressFound(" + OTHER + ",6,,ba11f08c5f140b0d100080005f9b34fb)");

		// A new scan reports the same address again, this time with an empty name.
		plugin.Scan("180d", 10);
		advertise(ADDRESS, 3, 0x03, 0x0D, 0x18);
		assertSent("ReportMacadressFound(" + ADDRESS + ",1,,180d)");
	}

	@Test
	public void cocareIsFoundByItsName()
	{
		plugin.Scan("COCARE", 10);
		advertise(ADDRESS, 3, 0x03, 0xF0, 0xFF, 7, 0x09, 'C', 'O', 'C', 'A', 'R', 'E');
		assertSent("ReportMacadressFound(" + ADDRESS + ",8,COCARE,COCARE)");
	}

	@Test
	public void scanTimesOutUnlessStopped()
	{
		plugin.Scan("180d", 10);
		// The timeout falls at 10000 ms after Scan(..., 10): 9000 ms bring nothing, 1000 more
		// bring ReportScan(4).
		idle(9000);
		assertSent();
		idle(1000);
		assertSent("ReportScan(4)");

		plugin.Scan("180d", 10);
		plugin.StopScan();
		idle(10000);
		assertSent();
	}
}
