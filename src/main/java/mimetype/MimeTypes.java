package mimetype;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.webkit.MimeTypeMap;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import app.file.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The main MimeTypes class. Singleton that loads MIME type data from resources and provides lookup methods for extensions, types
 * and groups.
 */
public final class MimeTypes {
    public static Host host;

    /**
     * The singleton instance, lazily initialized.
     */
    public static MimeTypes instance;
    public static ArrayList<String> mimeFiles;
    /**
     * The labels instance for localization support.
     */
    public final Labels labels;
    /**
     * Hashtable mapping group names to GroupInfo objects.
     */
    public final Hashtable<String, GroupInfo> groupMap;
    /**
     * Array of column names in the CSV resource file.
     */
    public static final String[] COLUMN_NAMES = {"EXTENSION", "TYPE", "GROUP", "TEXT_CONVERSION_METHOD", "GROUP_SORT", "EXT_SORT"};
    /**
     * HashMap mapping extensions to MimeInfo objects.
     */
    public final HashMap extensionMap;
    public final HashMap typeMap;
    /**
     * Loads MIME type data from the resource file.
     *
     * Opens and parses the mimetypes resource file, building the extension map, type map, and group map.
     *
     * @throws IOException if the resource file cannot be read
     */
    public MimeTypes() throws IOException {
        // Every instance refills the static mimeFiles list from the "Mimetypes" asset folder; an
        // empty list is kept when the listing returns null.
        String[] files;
        AssetManager assetManager;
        assetManager = OkyApplication.instance.getResources().getAssets();

        files = assetManager.list("Mimetypes");

        if (files != null) {
            List list = Arrays.asList(files);
            mimeFiles = new ArrayList<String>(list);
        } else {
            mimeFiles = new ArrayList<String>();
        }

        // Localization labels
        Resources resources = OkyApplication.instance.getResources();
        String allLabel = resources.getString(R.string.all);
        String allTextLabel = resources.getString(R.string.allText);
        // Result is unused; the call only requires that the string resource exists.
        resources.getString(R.string.plainTextTxt);
        labels = new Labels(allLabel, allTextLabel);

        // Load mime type data from the raw resource file and split it into lines.
        List<String> lines = null;
        InputStream in = null;
        Resources res = OkyApplication.instance.getResources();
        try {
            in = res.openRawResource(R.raw.mimetypes);
            lines = FileUtils.readLines(in);
        } catch (Exception e) {
            // Read failures propagate unchanged, so getInstance wraps them in a RuntimeException.
            throw e;
        } finally {
            try {
                // If openRawResource throws, in is still null here and this close raises a
                // NullPointerException, which the IOException catch does not absorb.
                in.close();
            } catch (IOException e2) {
            }
        }
        extensionMap = new HashMap();
        typeMap = new HashMap();
        groupMap = new Hashtable();
        // cStringBefore and localPathMap are set but never read below.
        String cStringBefore = allTextLabel;
        Hashtable<String, String> localPathMap = new Hashtable<String, String>();
        for (String l : lines) {
            // Blank lines are skipped before any field extraction.
            if (l.equals("")) {
                continue;
            }
            String ext, type, group, st_group, convertMethod;
            String groupString = null; // for archive, video....   when group is @string/
            String groupSortField;
            int groupSort, groupValueInt2, localAllTextLabel;
            ext = extractField(l, "EXTENSION");
            type = extractField(l, "TYPE");
            group = extractField(l, "GROUP");
            // Groups given as "@string/<name>" are replaced by the localized resource text, and
            // groupString records a fixed category key such as "audio". torrents_filter and
            // others_filter get no category, so their MimeInfo.category stays null.
            if (group.startsWith("@string")) {
                //format is @string/audio_filter, video, image,archive, executable, document, script...
                Context context = OkyApplication.instance;
                String shortName;
                int stringId = 0;
                if (group.startsWith("@string/")) {
                    shortName = group.split("/")[1];

                    if (shortName.equals("audio_filter")) {
                        groupString = "audio";
                        stringId = R.string.audio_filter;
                    } else if (shortName.equals("video_filter")) {
                        groupString = "video";
                        stringId = R.string.video_filter;
                    } else if (shortName.equals("pictures_filter")) {
                        groupString = "image";
                        stringId = R.string.pictures_filter;
                    } else if (shortName.equals("archive_filter")) {
                        groupString = "archive";
                        stringId = R.string.archive_filter;
                    } else if (shortName.equals("executable_filter")) {
                        groupString = "executable";
                        stringId = R.string.executable_filter;
                    } else if (shortName.equals("documents_filter")) {
                        groupString = "document";
                        stringId = R.string.documents_filter;
                    } else if (shortName.equals("scripts_filter")) {
                        groupString = "script";
                        stringId = R.string.scripts_filter;
                    } else if (shortName.equals("torrents_filter")) {
                        stringId = R.string.torrents_filter;
                    } else if (shortName.equals("others_filter")) {
                        stringId = R.string.others_filter;
                    }
                }
                // An unknown "@string" name leaves stringId at 0, which is not a valid resource
                // id, so getString throws and construction fails.
                group = context.getResources().getString(stringId);
            }
            groupSortField = extractField(l, "GROUP_SORT");
            try {
                // A missing or non-numeric GROUP_SORT becomes -1 rather than aborting the line.
                groupValueInt2 = Integer.parseInt(groupSortField);
                groupSort = groupValueInt2;
            } catch (Exception e3) {
                groupSort = -1;
            }
            groupSortField = extractField(l, "EXT_SORT");
            try {
                // EXT_SORT uses the same -1 fallback as GROUP_SORT.
                groupValueInt2 = Integer.parseInt(groupSortField);
                localAllTextLabel = groupValueInt2;
            } catch (Exception e4) {
                localAllTextLabel = -1;
            }
            convertMethod = extractField(l, "TEXT_CONVERSION_METHOD");
            // Lines without a group are dropped entirely and appear in none of the three maps.
            if (!group.equals("")) {
                st_group = group;
            } else {
                continue;
            }
            if (st_group != null && !st_group.equals("")) {
                MimeInfo mimeInfo = new MimeInfo(ext, type, st_group, groupSort, localAllTextLabel);
                mimeInfo.category = groupString;
                // A group's sort order comes from the first line that names it; later lines with
                // other GROUP_SORT values do not change it.
                if (!groupMap.containsKey(st_group)) {
                    groupMap.put(st_group, new GroupInfo(groupSort));
                }
                GroupInfo group5 = groupMap.get(st_group);
                if (group5 != null) {
                    // The first conversion method seen for an extension within a group wins.
                    // hasConversion becomes true once any extension has a non-blank method and
                    // never resets.
                    if (!group5.conversionMethods.containsKey(ext)) {
                        group5.conversionMethods.put(ext, convertMethod);
                        if (convertMethod != null && !convertMethod.trim().equals("")) {
                            group5.hasConversion = true;
                        }
                    }
                }
                // A later line with the same extension overwrites the earlier entry, while typeMap
                // keeps the first line for each type. Either map may therefore point to a MimeInfo
                // the other map no longer holds.
                extensionMap.put(ext, mimeInfo);
                if (!typeMap.containsKey(type)) {
                    typeMap.put(type, mimeInfo);
                }
            }

        }
    }

    /**
     * Returns the singleton instance of MimeTypes, initializing it if necessary using double-checked locking.
     *
     * @return The singleton MimeTypes instance
     * @throws RuntimeException if initialization fails
     */
    public static MimeTypes getInstance() {
        // Double-checked locking for lazy initialization
        if (instance == null) {
            // Double-checked locking without volatile on instance; the lock makes the null check
            // and construction atomic for threads that enter it.
            synchronized (MimeTypes.class) {
                if (instance == null) {
                    try {
                        instance = new MimeTypes();
                    } catch (java.lang.Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Extracts a field value from a CSV line using the specified column name.
     *
     * Parses a line of semicolon-separated values and returns the value corresponding to the given column name. Handles quoted values.
     *
     * @param fromLine   The line to parse
     * @param columnName The name of the column to extract
     * @return The extracted field value, or empty string if not found
     */
    public static String extractField(String fromLine, String columnName) {
        String result = "";
        // Fields are matched to COLUMN_NAMES by position, so the file's column order must match
        // that array. A line with more than six fields throws ArrayIndexOutOfBoundsException when
        // no earlier column matches. A field that is exactly "null" in quotes is skipped, so that
        // column yields "". Example: "\"mp3\";\"audio/mpeg\"" gives EXTENSION "mp3". Values
        // containing ';' cannot be quoted through this split.
        String[] fields = fromLine.split(";");
        for (int fCount = 0; fCount < fields.length; fCount++) {
            if (!fields[fCount].equals("\"null\"")) {
                if (COLUMN_NAMES[fCount].equals(columnName)) {
                    return fields[fCount].replace("\"", "");
                }
            }
        }

        return result;
    }

    /**
     * Returns the group information for the specified group name.
     *
     * @param group The group name to retrieve
     * @return The GroupInfo object, or null if not found
     */
    public GroupInfo getGroup(String group) {
        return groupMap.get(group);
    }

    public String getMimeType(String fileExt) {
        // Normalize: trim leading dot and convert to lowercase
        fileExt = fileExt.toLowerCase();
        if (fileExt.startsWith(".")) fileExt = fileExt.substring(1);

        if (fileExt.length() > 0) {
            // First, try the system's MimeTypeMap
            String systemMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            if ((systemMime) != null) {
                return systemMime;
            }

            // Fall back to local resource data (extension-keyed map)
            String key = fileExt.toLowerCase();
            if (key.startsWith(".")) key = key.substring(1);
            if (key.length() > 0) {
                key = key.toLowerCase();
                MimeInfo mi = (MimeInfo) extensionMap.get(key);
                String mimeType = (mi != null) ? mi.mimeType : null;
                if (mimeType != null) {
                    return mimeType;
                }
            }
        }

        return "*/*";
    }

    /**
     * Returns the MimeInfo object for the specified file extension.
     *
     * Looks up the extension in the internal map and returns complete MIME type information.
     *
     * @param ext The file extension to look up (without leading dot)
     * @return The MimeInfo object, or null if extension not found
     */
    public MimeInfo getByExtension(String ext) {
        // Lookup is exact: no lowercasing or dot stripping, unlike getMimeType.
        return (MimeInfo) extensionMap.get(ext);
    }

    /**
     * Returns the MimeInfo object for the specified MIME type.
     *
     * Looks up the MIME type, first without any parameters after ';', then as given.
     *
     * @param type The MIME type to look up (e.g., "image/jpeg")
     * @return The MimeInfo object, or null if type not found
     */
    public MimeInfo getByType(String type) {
        try {
            // Parameters are dropped first, so "text/html; charset=utf-8" matches "text/html". The
            // exact string is tried only when that fails. A null type throws NullPointerException
            // at the second lookup.
            String[] parts = type.split(";");
            String mimeType = parts[0];
            if ((typeMap).containsKey(mimeType)) {
                return (MimeInfo) (typeMap).get(mimeType);
            }
        } catch (Exception e) {
        }
        if ((typeMap).containsKey(type)) {
            return (MimeInfo) (typeMap).get(type);
        }

        return null;
    }

    /**
     * Static class representing label configuration for localization.
     * <p>
     * Holds the string labels used for "All" and "All Text Files" options.
     */
    public static final class Labels {
        /**
         * Label for "All" category.
         */
        public final String allLabel;

        /**
         * Label for "All Text Files" category.
         */
        public final String allTextLabel;

        /**
         * Constructor for label data.
         *
         * @param allLabel     Label for "All" category
         * @param allTextLabel Label for "All Text Files" category
         */
        public Labels(String allLabel, String allTextLabel) {
            this.allLabel = allLabel;
            this.allTextLabel = allTextLabel;
        }
    }

    /**
     * Inner class representing complete MIME type information.
     * <p>
     * This class holds all metadata associated with a single file extension, including the extension itself, MIME type, group, and
     * sort order information.
     */
    public final class MimeInfo {
        /**
         * The file extension (without leading dot).
         */
        public final String extension;

        /**
         * The MIME type string (e.g., "image/jpeg").
         */
        public final String mimeType;

        /**
         * The localized group this type belongs to.
         */
        public final String group;

        /**
         * The sort order within the group.
         */
        public final int groupSort;

        /**
         * The sort order within the extension list.
         */
        public final int extSort;

        /**
         * Category key of this extension (e.g. audio, video), or null.
         */
        public String category;

        /**
         * Constructor for MimeInfo.
         *
         * @param ext         The file extension
         * @param mimeType    The MIME type string
         * @param group       The group name
         * @param groupSort   The group sort order
         * @param localSort   The local sort order
         */
        public MimeInfo(String ext, String mimeType, String group, int groupSort, int localSort) {
            this.extension = ext;
            this.mimeType = mimeType;
            this.group = group;
            this.groupSort = groupSort;
            this.extSort = localSort;
        }
    }

    /**
     * Class representing information about a MIME type group.
     * <p>
     * This class holds group-level metadata including sort order and conversion method settings for extensions within the group.
     */
    public static final class GroupInfo {
        /**
         * Hashtable mapping extensions to conversion methods.
         */
        public final Hashtable<String, String> conversionMethods;
        /**
         * The sort order for this group.
         */
        public final int groupSort;
        /**
         * Whether this group has any conversion methods configured.
         */
        public boolean hasConversion;

        /**
         * Constructor for GroupInfo.
         *
         * @param groupSort The sort order for this group
         */
        public GroupInfo(int groupSort) {
            // hasConversion starts false until the constructor's loader sees a non-blank method.
            this.conversionMethods = new Hashtable<String, String>();
            this.groupSort = groupSort;
        }
    }

    /**
     * Host interface for application integration.
     */
    public interface Host {
    }
}
