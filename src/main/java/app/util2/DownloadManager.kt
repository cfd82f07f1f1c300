/*
 * Gathers top-level helpers for the download code: small collection builders, URL and size
 * formatting, file deletion and hashing, intent launching, and an HTTP thumbnail loader. The
 * helpers share no state of their own. The one piece of shared data is the optional Hashtable
 * passed to loadBitmap, which lets concurrent callers claim a URL so that only the first one
 * fetches it. The ServiceLocator accessors near the end resolve a fresh lookup on every call
 * rather than caching the result. The Suppress annotation lets this file reach internal coroutine
 * and Result members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")

package app.util2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.soltevo.android.tdmpro.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Collections
import java.util.Hashtable
import java.util.Locale
import kotlinx.coroutines.e0_2
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.y_2
import app.thumbnail.MediaInfo
import app.thumbnail.MediaThumbs
import app.media.MediaResource
import app.file.FileFactory
import app.file.FileUtils
import di.ServiceLocator
import app.network2.AdapterSelector
import app.download.DownloadDatabase
import download.DownloadCommands
import lifecycle.Lifecycle2
import app.fileops.FileActions
import toast.ToastHelper

/**
 * Each Symbol is a distinct marker object, so code can test for it by identity rather than by
 * value.
 */
@kotlin.jvm.JvmField
val REMOVED_TASK = Symbol("REMOVED_TASK")

@kotlin.jvm.JvmField
val CLOSED_EMPTY = Symbol("CLOSED_EMPTY")

@kotlin.jvm.JvmField
val CONDITION_FALSE = Symbol("CONDITION_FALSE")

/**
 * The match is a case-sensitive substring test anywhere in the string, so "clip.MP4" returns false
 * while "a.tsv" matches through ".ts".
 */
public inline fun isMediaFile(s1:String): Boolean  {
   return(s1.contains(".mp4" )||s1.contains(".mkv" )||s1.contains(".m4a" )||s1.contains(".m4v" )||
       s1.contains(".m4s")||s1.contains(".3gp" )||s1.contains(".webm")||s1.contains(".m3u8")||
       s1.contains(".png" )||s1.contains(".jpg" )||s1.contains(".gif" )||s1.contains(".jpeg")||
       s1.contains(".webp")||
       s1.contains(".mp3" )||s1.contains(".ogg" )||s1.contains(".ogv" )||s1.contains(".acc" )||
       s1.contains(".flac")||s1.contains(".wav" )||s1.contains(".mp4a")||s1.contains(".ac3" )||
       s1.contains(".mpg" )||s1.contains(".mpga")||s1.contains(".mpeg")||s1.contains(".wma" ) ||
       s1.contains(".wmv")||s1.contains(".avi" )||s1.contains(".asf" )||s1.contains(".flv" ) ||
       s1.contains(".ts") ||s1.contains(".m4s" ) || s1.contains(".m4v")
  )
}

fun <T> Continuation<T>.interceptContinuation(): Continuation<T>  = intercepted()

/**
 * NONE mode skips locking, so the initializer may run more than once if several threads read the
 * value first. createSynchronizedLazy below uses the default synchronized mode.
 */
fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

fun <T> createSynchronizedLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

inline fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)

/** Returns a new read-only list of given elements. */
public fun <T> listOfVararg(vararg elements: T): List<T> = if (elements.isNotEmpty()) elements.asList() else emptyList()

/**
 * Appends padChar to the end until the length is reached, for example ("ab", 4, '0') gives "ab00".
 * A source already that long comes back unchanged.
 */
public fun padLeft(source: String, length: Int, padChar: Char): String {
    var result = source
    while (result.length < length) {
        result = result + padChar
    }
    return result
}

/**
 * Sizes a hash table so that expectedSize entries fit under the 0.75 load factor. For example, 2
 * gives 3 and 12 gives 12/0.75+1 = 17. Sizes of 2^30 and above are capped at Int.MAX_VALUE, and
 * negative input is returned as is.
 */
fun mapCapacity(expectedSize: Int): Int {
    if (expectedSize < 0) {
        return expectedSize
    } else {
        return when {
            expectedSize < 3 -> expectedSize + 1
            expectedSize < (1 shl 30) -> (expectedSize.toFloat() / 0.75f + 1.0f).toInt()
            else -> Integer.MAX_VALUE
        }
    }
}

inline fun <K, V> singletonMapOfPair(pair: Pair<K, V>): Map<K, V> = Collections.singletonMap(pair.first, pair.second)

//Utility functions

fun openUrlInApp(context: Context, url: String, cls: Class<*>?, fromExternal: Boolean) {
    try {
        if (cls != null) {
            // Spaces become "+" before parsing, so the URI never holds a raw space.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("" + url.replace(" ", "+")), context, cls)
            if(fromExternal) {
                val b = Bundle()
                b.putBoolean("fromExternal", true)
                i.putExtras(b)
            }
            context.startActivity(i)
        }else context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("" + url.replace(" ", "+"))))
    }
    catch(e:Exception){ ToastHelper.showTopLong(context,context.getString(R.string.noApplicationFound));}
}

inline fun <T> optimizeReadOnlyList(list: List<T>): List<T> = when (list.size) {
    0 -> emptyList()
    1 -> singletonListOf(list[0])
    else -> list
}
public inline fun <T> optimizeReadOnlySet(set: Set<T>): Set<T> = when (set.size) {
    0 -> emptySet()
    1 -> singleToSet(set.iterator().next())
    else -> set
}

/**
 * The lines carry no terminators. forEachLine closes the reader once it reaches the end.
 */
public fun BufferedReader.readLines(): ArrayList<String> {
    val result = ArrayList<String>()
    forEachLine { result.add(it) }
    return result
}
fun Reader.readText(): String {
    val buffer = StringWriter()
    copyTo(buffer)
    return buffer.toString()
}

fun sendMessageType(msgType:Int, msgHandler:Handler)
{
    // The receiver reads the type from the Bundle key "message_type", not from Message.what.
    val mssg = msgHandler.obtainMessage()
    val mssgData = Bundle()
    mssgData.putInt("message_type",msgType)
    mssg.data = mssgData
    msgHandler.sendMessage(mssg)
}

public inline fun <T> singleToSet(element: T): Set<T> = Collections.singleton(element)

inline fun <T> set(vararg elements: T): Set<T> =
        when (elements.size) {
            0 -> emptySet()
            1 -> singleToSet(elements[0])
            else -> elements.toCollection(LinkedHashSet(mapCapacity(elements.size)))
        }

fun shareText(activity: FragmentActivity, text: String?, subject: String?) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    try {
        activity.startActivity(intent)
    } catch (e: Exception) {
        ToastHelper.showTopLong(activity, activity.getString(R.string.noApplicationFound))
    }
}

public inline fun throwIndexOverflow(): Nothing {
    throw ArithmeticException("Index overflow has happened.")
}

inline fun Any?.throwOnFailure() {
    if (this is Result.Failure)
        throw exception
}

/**
 * The map must be non-empty, because next() on an empty map's iterator throws
 * NoSuchElementException.
 */
fun <K, V> Map<K, V>.firstEntryAsMap(): Map<K, V> =
        with(entries.iterator().next()) { Collections.singletonMap(key, value) }

fun Throwable.addSuppressed(exception: Throwable) {
    // Java's addSuppressed throws IllegalArgumentException when an exception suppresses itself, so
    // that case is skipped.
    if (this !== exception) {
        (this as java.lang.Throwable).addSuppressed(exception)
    }
}

/**
 * Deletes the contents of the directory but leaves the directory itself in place, returning how
 * many deletions succeeded. Emptied subdirectories count too, so a folder holding sub/ with two
 * files plus one loose file gives 2 + 1 + 1 = 4. Null or non-directory input gives 0, and an
 * exception returns the count reached so far.
 */
fun deleteDirectoryCount(filep: File?): Int {
    var noFiles = 0
    if(filep == null) return 0
    if (filep.isDirectory()) {
        try {
            val files = filep.listFiles()
            if (files == null) return noFiles
            for (file in files) {
                try {
                    if (file.isDirectory()) {
                        noFiles += deleteDirectoryCount(file)
                    }

                    // The recursive call runs first, so each subdirectory is already empty when
                    // its own delete is attempted.
                    if (file.delete()) {
                        noFiles++
                    }
                } catch (e1: Exception) {
                    return noFiles
                }
            }
        } catch (e2: Exception) {
            return noFiles
        }
    }
    return noFiles
}

/**
 * Treats null as the smallest value, and two references to the same object compare as equal
 * without calling compareTo.
 */
public inline fun <T: Comparable<T>> compareNullable(a: T?, b: T?): Int {
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1

    return a.compareTo(b)
}

public inline fun checkToIndex(toIndex: Int, size: Int) {
    // toIndex equal to size is allowed, because it is an exclusive bound.
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

/**
 * The returned continuation is not intercepted, so resuming it runs the coroutine on the resuming
 * thread unless the caller intercepts it first.
 */
fun <T> (suspend T.() -> Any?).createCoroutine(receiver: T, completion: Continuation<Any?>): Continuation<Unit> =
        createCoroutineUnintercepted(receiver, completion)

fun failure(exception: Throwable): Result.Failure = Result.Failure(exception)


//Do it recursively from bottom level upwards to root
fun deleteRecursive(fileOrDirectory: File): Boolean {
    // Returns false at the first child that cannot be removed, leaving any remaining siblings and
    // the parent on disk.
    if (fileOrDirectory.isDirectory()) {
        val children = fileOrDirectory.listFiles()!!

        for (child in children) {
            val success: Boolean
            if (child != null && child!!.isDirectory()) {
                success = deleteRecursive(child!!)
            } else if (child != null && !child.isDirectory) {
                success = child!!.delete()
            } else {
                success = false
            }
            if (!success) {
                return false
            }
        }
    }

    return fileOrDirectory.delete()
}

suspend fun <T> collectChannel(collector: FlowCollector<T>, channel: ReceiveChannel<T>, consume: Boolean)  {
    // collectors of this kind are rejected before anything is received
    if (collector is y_2) throw NullPointerException()
    var cause: Throwable? = null
    try {
        while (true) {
            // receiveCatching reports closure as a result instead of throwing. A close with a
            // cause rethrows that cause, and a normal close ends the loop.
            val result = channel.receiveCatching()
            if (result.isClosed) {
                result.exceptionOrNull()?.let { throw it }
                break
            }
            collector.emit(result.getOrThrow())
        }
    } catch (e: Throwable) {
        // Recording the cause lets cancelConsumed pass the real failure on to the channel when
        // consume is true.
        cause = e
        throw e
    } finally {
        if(consume) channel.cancelConsumed(cause)
    }
}

fun getOrigin(url: String?): String? {
    if (url == null) return null
    return try {
        val u = URL(url)
        u.protocol + "://" + u.host
    } catch (e: Exception) {
        null
    }
}

fun normalizeUrl(urlp: String): String {
    var url = urlp
    if (url.endsWith("/")) {
        url = url.substring(0, url.length - 1)
    }
    // Each extractFileName call uses one separator, applied in the order "?", "#", "&". A second
    // pass runs only when the URL contains any of those three characters.
    var stripped = MediaResource.extractFileName(url,"?")
    stripped = MediaResource.extractFileName(stripped,"#")
    stripped = MediaResource.extractFileName(stripped,"&")
    if(url.contains("?") || url.contains("&")||url.contains("#")) {
        stripped = MediaResource.extractFileName(stripped, "?")
        stripped = MediaResource.extractFileName(stripped, "#")
        stripped = MediaResource.extractFileName(stripped, "&")
    }
    return stripped
}
fun formatBits(b : Long):String {
    val df : NumberFormat  = DecimalFormat("#.##") ;
    // The thresholds are strict, so exactly 1024 still prints as "1024 bits". Negative input gives
    // an empty string.
    if (b > 1024*1024*1024)
        return df.format(b/(1024.0*1024*1024)) + " GBbits";
    if (b > 1024*1024)
        return df.format(b/(1024.0*1024)) + " Mbits";
    if (b > 1024)
        return df.format(b/1024.0) + " Kbits";
    if (b >= 0)
        return ""+b +" bits" ;
    else
        return "" ;
}

public fun formatBytes(decimals : Int, b : Long) : String   {
    
    var f : String = "#";
    if(decimals > 0   )f += ".";
    // Builds a DecimalFormat pattern with the requested number of decimal places. For example,
    // decimals 2 gives "#.00", so 1536 formats as "1.50 KB". With decimals 0 or less the pattern
    // is just "#".
    for(i in 0..decimals-1)f+= "0";

    val df : NumberFormat  =  DecimalFormat(f);
    if (b > 1024*1024*1024)  return df.format(b/(1024.0*1024*1024)) + " GB"; 
    if (b > 1024*1024)  return df.format(b/(1024.0*1024)) + " MB"; 
    if (b > 1024)  return df.format(b/1024.0) + " KB"; 
    if (b >= 0)  return "" +b +" B" ; 
    else  return "" ; 
    
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun computeFileHash(stream:FileInputStream, algorithm: String): String{
	var n = 0;
	val buffer = ByteArray(1024*1024);
	val md:MessageDigest = MessageDigest.getInstance(algorithm);
	do {
		 // Reads in 1 MiB chunks until read returns -1. The stream is closed only when the loop
		 // finishes normally.
		 n = stream.read(buffer);
		if (n > 0) {
			md.update(buffer, 0, n);
		}
	} while (n != -1);
	stream.close();
	val hashBytes:ByteArray = md.digest();

	var sb : String = "";
	for (i  in  0 until hashBytes.size) {
		// Adding 0x100 and dropping the first hex digit yields exactly two lowercase digits per
		// byte. For example, 0x0a becomes "10a", which becomes "0a", and the byte -1 becomes 0xff,
		// then 0x1ff, then "ff".
		sb = sb + Integer.toString((hashBytes[i].toInt() and 0xff) + 0x100,  16).substring(1);
	}
	return sb;
}

@Throws(MalformedURLException::class)
fun getDomain(depth : Int,urlp:String):String?  {
    var url = urlp
    var fullDomain : String ? = null;
    if (url.startsWith("https://") || url.startsWith("http://")) {
        val domain  = URL(url).getHost();
        var domList=domain.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();
        var counter = depth;

        if(counter >= domList.size)return null;
        
        // Depth 0 means "no limit", so every label up to any "www" is taken.
        if (counter == 0) counter = domList.size;
        for(i  in  0..counter){

            if(i >= domList.size)break;
            if(domList[domList.size-1-i] == "www")break;
            val suffix:String = if (fullDomain == null) "" else "." + fullDomain

            fullDomain = domList[domList.size-1-i] + suffix;
        }
    }
    return fullDomain;
}

@Throws(MalformedURLException::class)
fun loadBitmap(url:String , referer:String?, cache:Hashtable<String, MediaInfo>? , allowThumb:Boolean, allowimage:Boolean,  allowvideo:Boolean, allowFileSize:Boolean, knownSize :Long, videoscale :Double, limitVideoSize: Boolean, UserAgent: String?, cookies: String?, assetName : String?, thumbSize:Int): Bitmap? {
    var videoscale = videoscale
    if (videoscale <= 0) videoscale = 1.0
    val urlObj = URL(url);
    var bitmap: Bitmap? = null;
    val mi = MediaInfo(knownSize,videoscale);
    var conn: HttpURLConnection? = null
    var ins: InputStream? = null

    //If it is not being handled by another thread, handle it
    if (cache != null) {
        // The first caller to insert the URL owns it, and any other caller that finds the URL
        // already present returns null at once.
        synchronized(cache) {
            if (cache.containsKey(url)) return null;
            cache.put(url, mi);
        }
    }

    try {


        conn = urlObj.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.doOutput = false
        conn.useCaches = true;
        conn.defaultUseCaches = true;
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept", "*/*");
        conn.instanceFollowRedirects = true;


        if (UserAgent != null) {
            conn.setRequestProperty("User-Agent", UserAgent);
        }
        conn.connectTimeout = 3000
        conn.readTimeout = 3000

        if (referer != null) {
            // Only the origin of the referer is sent, so its path and query never leave the
            // device.
            conn.setRequestProperty("Referer", getOrigin(referer))
        }
        if (cookies != null && cookies != "") {
            conn.setRequestProperty("Cookie", cookies);
        }
        conn.connect()

        val responseCode: Int = conn.responseCode
        // Any non-200 response throws here, and the catch below turns that into a null result.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("Http code: $responseCode");
        }

        val conLength: Long = conn.contentLength.toLong()

        val contentType: String = conn.getHeaderField("Content-Type");
        val shortUrl: String = MediaResource.sanitizeUrl(url);
        mi.mimeType = contentType;

        var imgContent: Boolean =  contentType.startsWith("image/") || FileUtils.isImage(shortUrl);

        if (imgContent) {
            if(allowimage && contentType.startsWith("image/") ) {
                mi.size = conLength;
            }

            // Images over 3145728 bytes (3 MiB) skip decoding, as does any image when allowThumb
            // is false, though the MIME type and any size set above stay in the cache entry.
            if(conLength > 3145728)return null
            if(!allowThumb)return null;
            ins = conn.inputStream
            val cb = MediaThumbs.decodeSampled(ins,thumbSize)
            if(cb != null) {
                bitmap = cb.bitmap;
                // The decoded byte count is used only when no size was recorded earlier.
                if(mi.size < 0 && allowimage && contentType.startsWith("image/")) {
                    mi.size = cb.byteSize.toLong()
                }
                mi.width = cb.width;
                mi.height = cb.height;
            }

        } else {
            val isVideo = contentType.startsWith("video/") || FileUtils.isVideo(shortUrl)
            if (isVideo) {
                if(allowFileSize && conLength > 0) {
                    if (videoscale != 1.0 && videoscale > 0) {
                        // Divides the reported length by the scale. For example, 10,000,000 bytes
                        // with scale 2.0 records 5,000,000.
                        mi.size = (conLength / videoscale).toLong();
                    } else mi.size = conLength;
                }

                if(allowvideo && FileActions.isStreamingVideo(shortUrl))
                {

                    // With limitVideoSize set, a frame is pulled only when the recorded size
                    // exceeds 1 MiB.
                    if(!limitVideoSize  || mi.size > 1024*1024 ) {
                        ins = conn.inputStream
                        bitmap = MediaThumbs.extractVideoFrame(ins,url,thumbSize,mi,assetName,3145728L);
                    }

                }
            }

        }
    } catch (e: Exception) {
        // Returns whatever bitmap had been set before the failure, which is usually null.
        return bitmap;
    } finally {

        // This runs on every exit path, including the early returns, so the stream and the
        // connection are always released.
        run {
            try {
                if (ins != null) ins!!.close();
            } catch (e: Exception) {
            }
            try {
                if (conn != null) conn!!.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    return bitmap

}
fun downloadDatabase(): DownloadDatabase {
    // Each accessor below resolves through the ServiceLocator on every call, so it returns
    // whatever instance is registered at that moment.
    return ServiceLocator.getInstance().get(DownloadDatabase::class.java)
}

fun downloadCommands(): DownloadCommands {
    return ServiceLocator.getInstance().get(DownloadCommands::class.java)
}

fun fileFactory(): FileFactory {
    return ServiceLocator.getInstance().get(FileFactory::class.java)
}

fun adapterSelector(): AdapterSelector {
    return ServiceLocator.getInstance().get(AdapterSelector::class.java)
}

fun lifecycle2(): Lifecycle2 {
    return ServiceLocator.getInstance().get(Lifecycle2::class.java)
}

/**
 * Gives -1 for an empty list.
 */
val <T> List<T>.lastIndex: Int
    get()= size - 1



public fun getMarketUrl(packageName: String): String = "market://details?id=" + packageName

fun getCurrentSlot(index:Int, sc:Int ,st:Long):Int{
    // Computes how many slots fit, as sc divided by st in seconds, then wraps index into that
    // range. For example, sc 10 and st 5000 give 2 slots, so index 7 maps to 1. When the result
    // truncates to 0 or less, -1 is returned.
    val  i=(sc/(st/1000.0)).toInt()
    if(i>0){
        return index%i
    }
    return -1
}

/**
 * Finds the position of id, as text, in the keys array and returns the entry at that position in
 * the vals array. When id appears more than once, the last match wins. A null activity, no match,
 * or any resource error gives "".
 */
public fun getLocalizedString(activity: Activity?, id : Int, keys : Int, vals : Int): String {
    var intervalString : String   = ""

    try { 
        if(activity == null)return "";
        val intervalsKeys : Array<String>  = activity!!.getResources().getStringArray(keys);
        var position = -1 ; 
        for(i in 0..intervalsKeys.size - 1 )  {
            if(intervalsKeys[i] == ""+id) 
                position = i;
        }
        
        if(position >= 0)
            intervalString = activity!!.getResources().getStringArray(vals)[position];

        return intervalString ; 
    }
    catch(e:Exception){
        return intervalString ; 
    }
}

fun ellipsize(title: String?, maxlen: Int): String {
    var title = title
    if (title == null) return ""

    if (title.length <= maxlen) return title
    // Keeps len-3 leading characters, then "...", then the last len characters. For example, a
    // 20-character title with maxlen 10 becomes 2 + 3 + 5 = 10 characters.
    val len = maxlen / 2

    title = title.substring(0, (len - 3)) + "..." + title.substring(title.length - len)
    return title ; 
}

fun openHomepage(activity:Activity)
{
    var url:String = e0_2.o;
    // Locale.toString() includes the country when one is set, so "es_ES" does not equal "es" and
    // uses the default URL. A blank alternate URL also falls back to the default.
    val lang: String = Locale.getDefault().toString();


    if(lang == "es" && e0_2.p.trim() != "" )
        url = e0_2.p;
    else if(lang=="fr" && e0_2.q.trim() != "" )
        url = e0_2.q;
    else if(lang=="it" && e0_2.r.trim() != "" )
        url = e0_2.r;
    else if(lang=="pt" && e0_2.s.trim() != "" )
        url = e0_2.s;

    openUrlInApp(activity,url,null,false);
}
