/*
 * Maps a memory page size to the runtime archive to unpack, its directory name and whether that
 * build is experimental; only 4096-byte and 16384-byte pages are accepted, and any other size
 * throws IllegalArgumentException.
 */
package org.ixnedex.port;

/** Runtime assets selected from the device's actual memory page size. */
final class RuntimeEnvironment {

	final String asset;
	final String directory;
	final boolean experimental;

	private RuntimeEnvironment(String asset, String directory, boolean experimental) {
		this.asset = asset;
		this.directory = directory;
		this.experimental = experimental;
	}

	static RuntimeEnvironment forPageSize(long pageSize) {
		if (pageSize == 4096L) {
			return new RuntimeEnvironment("runtime.zip", "runtime17-v1", false);
		}
		if (pageSize == 16384L) {
			return new RuntimeEnvironment("runtime16k.zip", "runtime17-16k-b59b569e71a0", true);
		}
		throw new IllegalArgumentException("暂不支持此系统内存页大小：" + pageSize + " 字节");
	}
}
