package app.file;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FileUtils {

    public static boolean isMp3(String filename) {
        if (filename == null)
            return false;
        if (filename.trim().toLowerCase().endsWith(".mp3")) {
            return true;
        }
        return false;
    }

    public static boolean isImage(String filename) {
        if (filename == null)
            return false;
        if (filename.trim().toLowerCase().endsWith(".jpg") || filename.trim().toLowerCase().endsWith(".jpeg") || filename.trim().toLowerCase().endsWith(".png") || filename.trim().toLowerCase().endsWith(".bmp") || filename.trim().toLowerCase().endsWith(".gif")  || filename.trim().toLowerCase().endsWith(".webp")) {
            return true;
        }
        return false;
    }

    public static boolean isVideo(String filename) {
        if (filename == null)
            return false;
        if (filename.trim().toLowerCase().endsWith(".mp4") || filename.trim().toLowerCase().endsWith(".3gp") || filename.trim().toLowerCase().endsWith(".webm") || filename.trim().toLowerCase().endsWith(".m4v") || filename.trim().toLowerCase().endsWith(".mkv")) {
            return true;
        }
        return false;
    }

    public static ArrayList readLines(InputStream in) throws IOException {

            var r = new ArrayList();

        var isr = (InputStreamReader)null;
        var br = (BufferedReader)null;
        if (in == null)
            return r;
        try {
            isr = new InputStreamReader(in);
            br = new BufferedReader(isr);

            String line = "";
            int count = 0;
            while (line != null) {
                count++;
                line = br.readLine();
                // the first line is skipped
                if (count <= 1) {
                        continue;
                }
                if (line == null) {
                    break;
                }

                r.add(line);

            }
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
                try {
                    br.close();
                } catch (IOException e) {
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

        }

        return r;
    }

    public static byte[] readBytes(InputStream inputStream, int max) throws IOException {
        if (inputStream==null)
            return null;
        byte[] data = null;
        var byteBuffer = (ByteArrayOutputStream) null;
        try {
            byteBuffer = new ByteArrayOutputStream();

            // we need to know how many bytes were read to write them to the byteBuffer
            int len = 0;
            if (max<=0)
                max = Integer.MAX_VALUE;

            byte[] buffer = new byte[32768];
            long total = 0L;
            while ((len = inputStream.read(buffer)) != -1 && total < max) {
                total += len;
                byteBuffer.write(buffer, 0, len);
            }

            byteBuffer.flush();
            data = byteBuffer.toByteArray();

        } catch (Exception e) {
            if (byteBuffer == null)
                if (inputStream != null)
                    inputStream.close();
        } finally {
            if (byteBuffer != null) {
                byteBuffer.close();
                if (inputStream != null)
                    inputStream.close();
            }
        }

        return data;
    }

    public static String getFileExtension(String uri) {
        if (uri == null) {
            return "";
        }

        String filename = ManagedFile.nameOf(uri);
        if (filename != null) {
            uri = filename;
        }

        String ext = ManagedFile.extensionOf(uri);
        return ext;
    }


    public static String readText(InputStream is) {
        char[] cbuf = new char[32768];
        StringBuilder out = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(is, "UTF-8");
            int i;
            while((i = inputStreamReader.read(cbuf, 0, cbuf.length)) >= 0) {
                out.append(cbuf, 0, i);
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return out.toString();
    }

    public static String sanitizeFileName(String fname) {
        if (fname==null)
            return fname;
        String fixed = fname.replaceAll("[^\\u0000-\\uFFFF]", "");
        fixed = fixed.replaceAll("[\\\\/:*?\"<>|]", "");
        return fixed;
    }

    public static void copyToFile(FileInputStream in, String outfilepath) {

        OutputStream out = null;
        try {
            File file = new File(outfilepath);
            out = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int len = -1;
            long total = 0L;
            // copies at most about 1 MB
            while ((len = in.read(buffer)) != -1 && total<1024*1024) {
                total += len;
                out.write(buffer, 0, len);
            }
        } catch (Exception ignored) {
        } finally {

            try {
                if (in != null)
                    in.close();
                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                    }
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
