/*
 * Answers every web view request with the viewer's generated HTML page, so the page built by
 * PhotoActivity.showImage is what the web view shows, whatever address it loads.
 */
package photoviewer;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public final class ImageWebViewClient extends WebViewClient {
	public final PhotoActivity viewer;

	public ImageWebViewClient(PhotoActivity viewer) {
		this.viewer = viewer;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
		// Rewind the generated page so every request serves it from the start
		InputStream stream = viewer.imageStream;
		try {
			stream.reset();
		} catch (IOException ignored) {}
		// A reset failure is ignored, and the stream is served from wherever it stands.
		return new WebResourceResponse("text/html", "UTF-8", viewer.imageStream);
	}
	
}
