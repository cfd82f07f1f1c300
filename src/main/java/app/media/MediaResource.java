/*
 * Holds details of a media resource found on a page, shown by its name, with static helpers that
 * turn URLs into flat keys and file names.
 */
package app.media;

import java.net.URLDecoder;

import app.util2.DownloadManagerKt;

public final class MediaResource
{
	public String url;
	public String name;
	public String referer;
	public String mimeType;
	public long size;
	public String pageUrl;
	public ResourceType type;

	public enum ResourceType {
		None, Image, IFrame, VideoMeta, Blob, Video
	}

	public static String sanitizeUrl(String url)
	{
		String nsurl = DownloadManagerKt.normalizeUrl(url);
		try {
			nsurl = java.net.URLDecoder.decode(nsurl, "UTF-8");
			nsurl = nsurl.replaceAll("/", "").replaceAll(":", "");
		} catch (Exception e) {
		}
		nsurl = DownloadManagerKt.normalizeUrl(nsurl);
		return nsurl;
	}

	public static String extractFileName(String fullUrl, String newFileUrl) {
		// Where they meet
		String base = fullUrl;
		int i = fullUrl.indexOf(newFileUrl);
		if (i > 0) {
			try {
				base = fullUrl.substring(0, i);
			} catch (Exception e) {
			}
		}
		int ls = base.lastIndexOf("/") + 1;
		String fileUrl;
		if (i > ls) {
			fileUrl = base.substring(ls, i);
		} else {
			fileUrl = base.substring(ls);
		}
		return fileUrl;
	}
	
    /** The text URL-decoded as UTF-8; the text itself when it can't be decoded. */
    public static String decode(String text)
    {
        if (text == null)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    @Override
    public String toString()
    {
    	return name ;
    }	
}
