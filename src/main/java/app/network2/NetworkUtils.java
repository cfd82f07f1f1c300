package app.network2;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mimetype.MimeTypes;

/**
 * Provides network-related utility functions
 * such as filename resolution for Data URIs
 */
public final class NetworkUtils {
	/**
	 * Group 1 captures an optional opening quote and the backreference requires the same closing
	 * one; group 2 is the name, which cannot contain a quote, nor a semicolon when unquoted.
	 */
	public static final Pattern filenamePattern = Pattern.compile(";\\s*filename\\s*=\\s*(\"?)((?<=\")[^\"]*|[^;\"]*)\\1\\s*", Pattern.CASE_INSENSITIVE);
	public static final String base64Marker = "base64,";
	public static final String dataPrefix = "data:";

	/**
	 * Resolve a file name based on a Data URI and a file name
	 * @param uriDataComponent The Data URI or its data component
	 * @param existingFileName The known file name
	 * @return An existing name or an improved name if the current name cannot be used to derive the actual file name
	 */
	public static String resolveFileName(String uriDataComponent, String existingFileName) {
		// Only base64 data URIs are resolved; anything else keeps the given name.
		final int extPos = uriDataComponent.indexOf(";" + base64Marker);

		if (extPos >= 0) {
			// Assumes the input begins with "data:"; e.g. "data:image/png;base64,..." yields
			// "image/png". An extPos below 5 throws StringIndexOutOfBoundsException.
			final String rest = uriDataComponent.substring(dataPrefix.length(), extPos);
			if (rest != null) {
				final MimeTypes.MimeInfo mime = MimeTypes.getInstance().getByType(rest);
				if (mime != null) {
					// With no known name, the MIME category becomes the base name before the
					// extension is added.
					if (existingFileName == null) {
						existingFileName = mime.category;
					}
					String ext = mime.extension;
					return existingFileName.endsWith("." + ext) ? existingFileName : existingFileName + "." + ext;
				}
			}
		}

		// Never returns null, unlike parseContentDispositionFileName.
		return existingFileName == null ? "" : existingFileName;
	}

	/**
	 * Parses the content-disposition header for a HttpURLConnection to get a filename
	 * @param urlConnection HTTP Connection to parse headers for
	 * @return The file name if the Content-Disposition header contains a file name; null if the header is missing;
	 * otherwise, an empty string
	 */
	public static String parseContentDispositionFileName(HttpURLConnection urlConnection) {
		String contentDisposition,
		       filename = "";

		contentDisposition = urlConnection.getHeaderField("Content-Disposition");

		// Null or an empty header is returned unchanged; a header without a filename parameter
		// gives "".
		if (contentDisposition != null && !contentDisposition.equals("")) {
			try {
				Matcher m = filenamePattern.matcher(contentDisposition);
				if (m.find()) {
					filename = m.group(2);
				}
			} catch (IllegalStateException ex) {
				//ignored
			}
			return filename;
		}

		return contentDisposition;
	}

	/**
	 * Scales a timeout value based on the number of IP addresses to which the host of a URL
	 * is mapped.
	 * @param timeout The duration to scale
	 * @param addr URL to get the host from
	 * @return a timeout value that is split between the number of IP addresses
	 */
	public static int scaleTimeoutForHosts(int timeout, String addr) {
		int ret = timeout;
		URL url;
		try {
			final InetAddress[] ada;
			url = new URL(addr);
			ada = InetAddress.getAllByName(url.getHost());
			// Splits the timeout across resolved addresses, e.g. 20000 ms over 2 addresses gives
			// 10000 each; 8000 over 2 gives 4000, below 5000, so (8000+15000)/2 = 11500 is used
			// instead.
			if (ada.length > 0){
				final int t1 = timeout / ada.length,
						t2 = (timeout + 15000) / ada.length;
				ret = (t1 >= 5000) ? t1 : t2;
			}
		} catch (UnknownHostException | MalformedURLException e) {
			//ignored
		}
		return ret;
	}
}
