package flipboard.toolbox;

import android.support.v4.util.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class HttpUtil {

	/*
	 * Define a map for selected HTML entities.
	 */
	static final Map<String, String> ENTITIES = new ArrayMap<String, String>();

	static final Pattern WHITESPACE = Pattern.compile("[ \t\r\n]+");
	static final Pattern LINE_BREAK = Pattern.compile("<(br|p)>");
	static final Pattern ENTITY = Pattern.compile("&([^&;]+);");
	static final Pattern TAG = Pattern.compile("<[^>]+>");
	/**
	 * Matches only runs of two or more whitespace characters, while WHITESPACE also matches a
	 * single one.
	 */
	static final Pattern COLLAPSIBLE_WHITESPACE = Pattern.compile("[\n\t\r ][\n\t\r ]+");

	static {
		ENTITIES.put("quot", "\"");
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("amp", "&");
	}

	/**
	 * URL-encodes the passed String as UTF-8. Returns
	 * <code>null</code> if the String is <code>null</code>, and the
	 * String unchanged if the encoding is not supported.
	 */
	public static String encodeUtf8(String s) {
		try {
			return urlEncode(s, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this is not expected to happen
		}
		// Reached only when urlEncode throws, and then s is returned unencoded.
		return s;
	}

	/**
	 * Encodes the passed String using the specified encoding. Returns
	 * <code>null</code> if the String is <code>null</code>.
	 *
	 * @param enc
	 *            The encoding, e.g. UTF-8.
	 * @return The encoded String.
	 * @throws java.io.UnsupportedEncodingException If the encoding is not supported
	 * @see URLEncoder#encode(String,String)
	 */
	public static String urlEncode(String s, String enc) throws UnsupportedEncodingException {
		// URLEncoder writes spaces as "+", so "a b&c" becomes "a+b%26c".
		return s == null ? null : URLEncoder.encode(s, enc);
	}

	/**
	 * Output is in zlib format at the highest compression level. Empty input still yields a
	 * non-empty header and checksum.
	 */
	public static byte[] deflate(byte[] uncompressed) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(uncompressed);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// finish() was already called, so the loop runs until the whole stream, trailer included,
		// has been written. The 1024-byte buffer only bounds each chunk.
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			out.write(buffer, 0, count);
		}
		// Releases the deflater's native memory at once instead of leaving it to garbage
		// collection.
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * The text as an HTTP header value may hold it: characters outside printable ASCII
	 * (which OkHttp refuses in headers) become '?'.
	 */
	public static String toHeaderValue(String s) {
		return s == null ? null : s.replaceAll("[^\\x20-\\x7e\\t]", "?");
	}
}
