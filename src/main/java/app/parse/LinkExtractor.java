/*
 * Collects media and link resources from web pages. fetchPage downloads a URL over HTTP with
 * optional cookies, referer and user agent, and passes an HTML body to parseHtml, which scans the
 * text with regular expressions for video blocks, image blocks, plain URLs and frames and
 * registers each hit through the HtmlParser. Frame handling recurses: parseHtml calls
 * parseIframes, which calls fetchPage for each frame source, and the resources found there are
 * added again under the parent page. sharedState is read at construction and cookieStore during
 * fetches, so both must be set before use.
 */
package app.parse;

import android.text.Html;

import app.auth.UnauthorizedException;
import control.CancelFlag;
import app.file.FileUtils;
import app.media.MediaResource;
import app.text.StringTransformer;
import util.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;

public final class LinkExtractor
{
    /**
     * Passed to each new HtmlParser in the constructor; reassigning it later does not reach
     * parsers that already exist.
     */
    public static androidx.constraintlayout.core.state.b_2 sharedState = null;
    /**
     * Turns a request URL into a Cookie header value; fetchPage reads it only when useCookies is
     * true, and it must then be non-null.
     */
    public static StringTransformer cookieStore = null;

    /**
     * Assigned only when parseHtml runs with searchFrames true; without a usable title match it
     * holds a sanitized form of the page URL.
     */
    public String pageTitle;
    /**
     * Network fetching of frames happens only when this and the caller's searchFrames flag are
     * both true.
     */
    public final boolean followFrames;
    public final String userAgent;
    public final boolean useCookies;
    public ArrayList<MediaResource> links;
    /**
     * Dedup table for frame entries taken from htmlPages and their contents; it is kept across
     * calls on this instance. parseIframes has a parameter with the same name that shadows it and
     * receives the caller's alternateLinks instead.
     */
    public final Hashtable<String, MediaResource> visitedUrls;
    public final HtmlParser htmlParser;
    /**
     * Reset at the start of each fetchPage; if set by the time the connection is open, the fetch
     * throws and no redirect is followed.
     */
    public final CancelFlag cancelFlag;
    /**
     * Read only by parseIframes to stop walking frames; it is separate from cancelFlag and from
     * htmlParser.stopped.
     */
    public boolean cancelled;

    public LinkExtractor(boolean useCookies, String userAgent, boolean compatMode, boolean followFrames) {
        this.userAgent = userAgent;
        this.visitedUrls = new Hashtable<String, MediaResource>();
        this.useCookies = useCookies;
        this.followFrames = followFrames;
        this.htmlParser = new HtmlParser(sharedState,compatMode);
        this.cancelFlag = new CancelFlag();
    }

    /**
     * Returns the resources found in html, resolved against pageUrl. alternateLinks is the dedup
     * table used for videos, images and plain URLs, htmlPages maps frame URLs to source already
     * downloaded, and url_assocs supplies extra resources to merge; alternateLinks must be
     * non-null whenever url_assocs is.
     */
    public final ArrayList parseHtml( String html, boolean searchFrames, String pageUrl, ArrayList url_assocs, Hashtable alternateLinks, Hashtable htmlPages )
    {
        // Line breaks and tabs become spaces so each pattern can match across lines, and a space
        // is put after every closing anchor tag before any scanning starts.
        html = html.replace("\n"," ");
        html = html.replace("\t"," ");
        html = html.replaceAll("</a>","</a> ");
        html = html.replaceAll("</A>","</A> ");

        ArrayList tmpLinks=new ArrayList();

        // try video blocks
        Matcher videoMatcher=Patterns.VIDEO_BLOCK_PATTERN.matcher(html);
        // This and the following scan loops also end once htmlParser.stopped is set; an exception
        // in one block is swallowed so later blocks are still scanned.
        while(videoMatcher.find() && !htmlParser.stopped)
        {
            try
            {
                String str=videoMatcher.group();

                // A block containing the word nodownload anywhere is skipped as a whole.
                if( str.contains("nodownload") ) {
                    continue;
                }

                Matcher urlMatcher=Patterns.VIDEO_URL_PATTERN.matcher(str);
                String url = null;
                if( urlMatcher.find() ) {
                    // Group 2 of each attribute pattern is taken as the value.
                    url = urlMatcher.group(2);
                }
                Matcher thumbMatcher=Patterns.VIDEO_THUMB_PATTERN.matcher(str);
                String thumbnail = null;
                if( thumbMatcher.find() ) {
                    thumbnail = thumbMatcher.group(2);
                }
                Matcher titleMatcher=Patterns.VIDEO_TITLE_PATTERN.matcher(str);
                String title = null;
                if( titleMatcher.find() ) {
                    title = titleMatcher.group(2);
                }
                // A video block without a non-blank URL is dropped; title and thumbnail may stay
                // null.
                if( url != null && !url.trim().equals("") ) {
                    htmlParser.addResource( MediaResource.ResourceType.Video, url, pageUrl, title, thumbnail, null, tmpLinks, alternateLinks );
                }

            }
            catch( Exception e )
            {

            }
        }

        // parse image blocks
        Matcher imageMatcher=Patterns.IMAGE_BLOCK_PATTERN.matcher(html);
        while(imageMatcher.find() && !htmlParser.stopped)
        {
            try
            {
                String str=imageMatcher.group();
                Matcher urlMatcher=Patterns.IMAGE_URL_PATTERN.matcher(str);
                String url = null;
                if( urlMatcher.find() ) {
                    url = urlMatcher.group(2);
                }
                Matcher altMatcher=Patterns.IMAGE_ALT_PATTERN.matcher(str);
                String title = null;
                if( altMatcher.find() ) {
                    title = altMatcher.group(2);
                }
                if( url != null && !url.trim().equals("") ) {
                    // For images the image URL is also passed in the thumbnail position.
                    htmlParser.addResource( MediaResource.ResourceType.Image, url, pageUrl, title, url, null, tmpLinks, alternateLinks );
                }
            }
            catch( Exception e )
            {

            }
        }

        // plain links; quoted matches are skipped
        Matcher urlMatcher=Patterns.URL_PATTERN.matcher(html);
        while(urlMatcher.find() && !htmlParser.stopped)
        {
            String str=urlMatcher.group(1);
            // A match that begins with a double or single quote character is not added.
            if( !(str.startsWith("\"")||str.startsWith("'")) ) {
                htmlParser.addResource( MediaResource.ResourceType.None, str, pageUrl, null, null, null, tmpLinks, alternateLinks );
            }
        }

        // frame pages whose source is already known
        if( htmlPages != null && searchFrames ) {
            // Each known frame is registered against visitedUrls; when addResource returns a URL
            // for it, its stored source is parsed with searchFrames false and a fresh table, so no
            // deeper frames are read and no title is set, and each child is added again under the
            // outer pageUrl together with the frame URL.
            Iterator itr=htmlPages.keySet().iterator();
            while(itr.hasNext()) {
                String iframeUrl=(String)itr.next();
                String iframeSource=(String)htmlPages.get(iframeUrl);
                if( iframeUrl != null && !iframeUrl.trim().equals("") ) {

                    String iframePageUrl = htmlParser.addResource( MediaResource.ResourceType.IFrame, iframeUrl, pageUrl, null, null, pageUrl, tmpLinks, visitedUrls );

                    if( iframePageUrl != null ) {
                        Hashtable visited=new Hashtable();
                        ArrayList parsedIframeVideos=parseHtml(iframeSource, false, iframePageUrl, null, visited, null );

                        // add the resources found in the frame
                        for( int ctr=0; ctr<parsedIframeVideos.size(); ++ctr ) {
                            htmlParser.addResource( ((MediaResource)parsedIframeVideos.get(ctr)).type, ((MediaResource)parsedIframeVideos.get(ctr)).name, pageUrl, null, ((MediaResource)parsedIframeVideos.get(ctr)).mimeType, iframePageUrl, tmpLinks, visitedUrls );

                        }

                    }
                }
            }
        }


        // Any error while fetching frames is swallowed, so links already found on this page are
        // still returned.
        if( searchFrames && followFrames ) {
            try {
                parseIframes( html, pageUrl, alternateLinks, tmpLinks );
            }
            catch( Exception e ) {

            }
        }

        // merge the caller-supplied resources
        if( url_assocs != null ) {

            // Image names not yet in alternateLinks are resolved and added; after that, every
            // entry known by the name, new or earlier, gets the caller's size copied
            // unconditionally, while type, url and pageUrl are copied only when non-null.
            for( int ctr=0; ctr<url_assocs.size(); ++ctr ) {

                MediaResource mediaUrl=(MediaResource)url_assocs.get(ctr);

                if( mediaUrl != null && mediaUrl.name != null ) {

                    if( !alternateLinks.containsKey(mediaUrl.name) ) {
                        // unknown so far: add it if it names an image
                        if( FileUtils.isImage(MediaResource.sanitizeUrl(mediaUrl.name)) ) {
                            mediaUrl.referer = pageUrl;
                            mediaUrl.url = htmlParser.resolveUrl( MediaResource.sanitizeUrl(mediaUrl.name), null, mediaUrl.type, mediaUrl.name );
                            alternateLinks.put( mediaUrl.name, mediaUrl );
                            tmpLinks.add(mediaUrl);
                        }
                    }

                    if( alternateLinks.containsKey(mediaUrl.name) ) {
                        MediaResource entry=(MediaResource)alternateLinks.get(mediaUrl.name);

                        entry.size = mediaUrl.size;
                        if( mediaUrl.type != null )
                            entry.type = mediaUrl.type;
                        if( mediaUrl.url != null )
                            entry.url = mediaUrl.url;
                        if( mediaUrl.pageUrl != null )
                            entry.pageUrl = mediaUrl.pageUrl;
                    }
                }
            }
        }

        // get page title: first usable match, else derived from the page URL
        if( searchFrames ) {
            // The first match with a non-null group, taken while the parser state is non-null, is
            // decoded from HTML and used; matches that throw are skipped.
            String title = null;
            Matcher titleMatcher=Patterns.TITLE_PATTERN.matcher(html);
            while(titleMatcher.find() && !htmlParser.stopped)
            {
                try
                {
                    String str=titleMatcher.group(1);
                    if( str == null || htmlParser.state == null ) {
                        continue;
                    }
                    title = String.valueOf(Html.fromHtml(str));
                    break;
                }
                catch( Exception e )
                {

                }
            }
            pageTitle = title == null ? MediaResource.sanitizeUrl(pageUrl) : title;
        }

        // Every resource still without a url gets one derived from its name; the backward walk
        // only fills fields, so order is irrelevant.
        for( int i=tmpLinks.size(); --i>=0; ) {
            MediaResource r = (MediaResource) tmpLinks.get(i);
            if( r.url == null ) {
                r.url = UrlUtils.fallbackUrl(r.name);
            }
        }
        return tmpLinks;
    }

    /**
     * Depth of nested redirect fetches on this instance; the finally below lowers it again even
     * when the nested call throws.
     */
    private int redirectHops = 0;

    /**
     * Performs one GET. A 200 text/html reply is parsed, a 301, 302 or 303 with a Location header
     * is fetched again, any other content type yields an empty list, 401 throws
     * UnauthorizedException and any other status throws an Exception.
     */
    public final ArrayList fetchPage(String url, boolean searchFrames, ArrayList url_assocs, Hashtable alternateLinks, String referer) throws Exception
    {
        ArrayList tmpLinks=new ArrayList();
        cancelFlag.canceled = false;
        String finalUrl=null;
        String htmlString=null;

        URL httpurl=new URL(url);
        HttpURLConnection c=null;
        InputStream tmpInput=null;
        try
        {

            c=(HttpURLConnection)httpurl.openConnection();

            if( useCookies ) {
                // The cookie header is sent only when the store returns a value for this URL.
                String cookies=cookieStore.transform( url );
                if( cookies != null )
                    c.setRequestProperty("Cookie", cookies );
            }


            if( referer != null ) {
                // The Referer header is added only when toReferer returns non-null.
                String referer2 = UrlUtils.toReferer( referer );
                if( referer2 != null )
                    c.setRequestProperty("Referer", referer2);
            }

            c.setRequestProperty("User-Agent", userAgent );

            // Caches are off and the connection closes after one request; connect and read each
            // time out after 15 seconds.
            c.setUseCaches( false );
            c.setDefaultUseCaches( false );
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Connection", "close" );
            c.setReadTimeout(15000);
            c.setConnectTimeout(15000);
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            // HttpURLConnection follows same-protocol redirects by itself; a redirect it does not
            // follow arrives here as 301, 302 or 303.
            c.setInstanceFollowRedirects(true);
            c.connect();

            if( cancelFlag.canceled ) {
                throw new Exception("Connection canceled");
            }
            String contentType = null;

            final long startTime = System.currentTimeMillis();
            int statusCode = (c).getResponseCode();
            if (statusCode == 401) {

                throw new UnauthorizedException();
            } else if ( c.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                    || c.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                    || c.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER ) {

                // Redirects not followed automatically are fetched again from their target below.
                String newUrl = c.getHeaderField("Location");
                finalUrl = newUrl == null ? null : new URL(httpurl, newUrl).toString();
            } else if( c.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                String res = c.getResponseCode()+": " + c.getResponseMessage();
                throw new Exception("Could not get Links: " + res );
            } else {
                contentType = c.getHeaderField("Content-Type");

                // Only text/html bodies are read; anything else leaves htmlString null.
                if( contentType.startsWith("text/html" ) ) {

                    String res = c.getResponseMessage();
                    tmpInput = c.getInputStream();

                    ByteArrayOutputStream outputStream=new ByteArrayOutputStream();

                    int bytesRead=0;
                    byte buf[]=new byte[32*1024];
                    // Reads in 32 KiB chunks until read returns 0 or -1.
                    while( (bytesRead=tmpInput.read(buf,0,buf.length)) > 0 )
                    {
                        outputStream.write(buf, 0, bytesRead);
                    }

                    if( statusCode != 200 ) {
                        String errmsg = "Error getting url: "+statusCode+" : "+res;
                        throw new Exception(errmsg );
                    }
                    // The bytes are decoded with the platform default charset.
                    htmlString = outputStream.toString();
                    // The connection's final URL after automatic redirects becomes the base for
                    // resolving links in the page.
                    finalUrl = c.getURL().toString();
                } else {
                    c.disconnect();
                }
            }
        }
        catch( Exception e )
        {
            throw e;
        }
        finally {
            // The stream and connection are released on every path; errors while closing them are
            // ignored.
            try {
                if (tmpInput != null)
                    tmpInput.close();
            }
            catch( Exception e ) {

            }
            if( c != null ) {
                try {
                    c.disconnect();
                } catch( Exception e ) {

                }
            }
        }


        if( htmlString != null )
        {
            // Only the top-level parse receives url_assocs and alternateLinks; htmlPages is null
            // here, so frames come only from parseIframes.
            tmpLinks = parseHtml( htmlString, searchFrames, finalUrl, url_assocs, alternateLinks, null );
        }
        else if( finalUrl != null && !cancelFlag.canceled && redirectHops < 5 )
        {
            // A redirect loop between protocols ends after five hops.
            redirectHops++;
            try {
                // The redirect target is fetched with the same arguments and referer; the
                // redirectHops limit above stops the chain after five nested hops.
                tmpLinks = fetchPage( finalUrl, searchFrames, url_assocs, alternateLinks, referer );
            } finally {
                redirectHops--;
            }
        }

        return tmpLinks;
    }

    /**
     * Walks iframe tags in html, resolves each src through addResource, fetches the frame page
     * with searchFrames false and the parent page as referer, and adds each found resource to
     * tmpVideos under pageUrl; an exception in one frame skips only that frame.
     */
    public final void parseIframes( String html, String pageUrl, Hashtable visitedUrls, ArrayList tmpVideos ) {

        Matcher iframeMatcher=Patterns.IFRAME_PATTERN.matcher(html);
        int ctr=0;
        while(iframeMatcher.find() && !cancelled)
        {
            // At most ten frames are handled: ctr runs from 1 to 10 over the first ten matches,
            // and the eleventh sees ctr equal to 10 and stops.
            if( ctr > 9 ) {
                break;
            }
            ++ctr;
            try
            {
                String str=iframeMatcher.group();
                Matcher iframeSrcMatcher=Patterns.IFRAME_SRC_PATTERN.matcher(str);

                if( iframeSrcMatcher.find() ) {
                    String iframeUrl = iframeSrcMatcher.group(2);

                    if( iframeUrl != null && !iframeUrl.trim().equals("") ) {
                        String parsedIframeUrl = htmlParser.addResource( MediaResource.ResourceType.IFrame, iframeUrl, pageUrl, null, null, null, tmpVideos, visitedUrls );

                        // fetch and parse the frame page
                        if( parsedIframeUrl != null ) {
                            // Each frame gets a fresh table, so its links are deduplicated only
                            // against one another before being added again here.
                            ArrayList parsedIframeVideos=fetchPage( parsedIframeUrl, false, null, new Hashtable(), pageUrl );

                            // add the resources found in the frame
                            for( int ctr2=0; ctr2<parsedIframeVideos.size(); ++ctr2 ) {
                                htmlParser.addResource( ((MediaResource)parsedIframeVideos.get(ctr2)).type, ((MediaResource)parsedIframeVideos.get(ctr2)).name, pageUrl, null, ((MediaResource)parsedIframeVideos.get(ctr2)).mimeType, parsedIframeUrl, tmpVideos, visitedUrls );
                            }
                        }
                    }


                }
            }
            catch( Exception e )
            {

            }
        }
    }
}
