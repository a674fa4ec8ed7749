package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeFrameBridgeTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void performanceReportCarriesTheSceneTheUiBridgeSampled() throws Exception {
		File performance = new File(temp.getRoot(), "runtime-performance.properties");
		System.setProperty("ixnedex.port.session", "s1");
		System.setProperty("ixnedex.port.ui", new File(temp.getRoot(), "mobile-ui-commands.properties").getPath());
		try {
			GameUiBridge.start();
			GameUiBridge.tick();
			Properties ui = new Properties();
			GameUiBridge.sample(ui);
			System.setProperty("ixnedex.port.performance", performance.getPath());
			RuntimeFrameBridge.start();
			long deadline = System.currentTimeMillis() + 10_000L;
			while (!performance.isFile() && System.currentTimeMillis() < deadline) Thread.sleep(50L);
			Properties report = new Properties();
			try (InputStream input = new FileInputStream(performance)) {
				report.load(input);
			}
			assertNotNull(ui.getProperty("scene"));
			assertEquals(ui.getProperty("scene"), report.getProperty("scene"));
		} finally {
			System.clearProperty("ixnedex.port.session");
			System.clearProperty("ixnedex.port.ui");
			System.clearProperty("ixnedex.port.performance");
		}
	}
}
