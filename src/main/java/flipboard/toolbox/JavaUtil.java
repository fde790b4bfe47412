package flipboard.toolbox;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.flipboard.util.Format;

public class JavaUtil {
	/**
	 * Compute a SHA1 hash of the key.
	 *
	 * @param key The key to hash.
	 * @return SHA-1 hash of the key.
	 */
	public static String sha1(String key) {
		try {
			// Uses the platform default charset, so the hash of non-ASCII keys depends on it.
			byte[] b = key.getBytes();
			MessageDigest alg = MessageDigest.getInstance("SHA1");
			alg.update(b, 0, b.length);
			byte[] digest = alg.digest();

			// The 20-byte digest is read as five big-endian ints, each printed as 8 hex digits,
			// giving 40 lowercase characters.
			return Format.format(
					"%08x%08x%08x%08x%08x",
					readInt(digest, 0),
					readInt(digest, 4),
					readInt(digest, 8),
					readInt(digest, 12),
					readInt(digest, 16)
			);
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA1: " + e.getMessage());
		}
	}

	/**
	 * Big-endian: bytes 0x12 0x34 0x56 0x78 give 0x12345678. The & 0xff stops sign extension, so
	 * byte 0xff adds 255 rather than -1.
	 */
	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24)
				+ ((data[offset + 1] & 0xff) << 16)
				+ ((data[offset + 2] & 0xff) << 8)
				+ ((data[offset + 3] & 0xff));
	}

	public static float clamp(float value, float low, float high) {
		// Bounds may come in either order. clamp(5, 10, 0) returns 5 and clamp(12, 10, 0) returns
		// 10.
		if (!(low < high)) {
			float temp = low;
			low = high;
			high = temp;
		}
		return Math.max(low, Math.min(value, high));
	}

	public static int clamp(int value, int low, int high) {
		if (!(low < high)) {
			int temp = low;
			low = high;
			high = temp;
		}
		return Math.max(low, Math.min(value, high));
	}

	@SafeVarargs
	public static <T> List<T> listOf(T... params) {
		List<T> listOfItems;
		// Empty and single-item calls get Collections' immutable lists. Longer arrays are wrapped
		// as they are, so the caller's array stays shared.
		if (params == null || params.length == 0) {
			listOfItems = Collections.emptyList();
		}
		else if (params.length == 1) {
			listOfItems = Collections.singletonList(params[0]);
		}
		else {
			listOfItems = new ImmutableList<>(params);
		}
		return listOfItems;
	}

	public static void closeQuietly(Closeable obj) {
		if (obj != null) {
			try {
				obj.close();
			}
			catch (IOException e) {
				// Only IOException is printed and swallowed; other exceptions still propagate.
				e.printStackTrace();
			}
		}
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** The value under key in a parsed JSON map as a boolean; def when absent or not a boolean. */
	public static boolean getBoolean(Map<?, ?> map, String key, boolean def) {
		Object value = map.get(key);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	/** The value under key in a parsed JSON map as text; null when absent. */
	public static String getString(Map<?, ?> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
