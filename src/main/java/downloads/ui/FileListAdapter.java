/*
 * Binds a list of maps, each holding a "file" entry and a "filename" entry, to list rows that show
 * a name, an optional size and date, a checkbox and an icon. getView keeps a ViewHolder in each
 * row's tag and fills it from the item at that position. Folders get a fixed bitmap, and other
 * entries get an icon from the ImageLoader keyed by MIME type or extension. checkeditems holds the
 * same map objects as items; checkbox clicks add or remove them, and getView reads the set so that
 * recycled rows show the right checked state.
 */
package downloads.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;

import fileentry.FileEntry;
import app.util2.DownloadManager;
import app.menu.BaseActivity;
import app.file.FileUtils;
import app.thumbnail.ImageLoader;
import app.util.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class FileListAdapter extends SimpleAdapter {
        public static final int RESERVED = 0;
            
        /**
         * The same list goes to super and to items, so positions agree in both. The icon size is
         * 32 dp converted to pixels. The logging and cache flags are written into the loader's own
         * options, so they affect every user of that loader.
         */
        public FileListAdapter(BaseActivity context, ArrayList list, int resourceId, String[] from, int[] to, int nameViewId, int countViewId, int iconViewId, int sizeViewId, int dateViewId, int checkViewId, int hiddenViewId , boolean checkable,
                boolean verbose, boolean cache, ImageLoader imageloader) {
            super(context, list, resourceId, from, to);
            this.items= list;
            
            int sz=DensityUtils.dpToPx(32);
            iconParams = new LinearLayout.LayoutParams(sz,sz );
            
            this.nameViewId = nameViewId;
            this.countViewId = countViewId;
            this.sizeViewId = sizeViewId;
            this.dateViewId = dateViewId;
            this.iconViewId = iconViewId;
            this.checkViewId = checkViewId;
            this.hiddenViewId = hiddenViewId;            
            
            this.imageloader = imageloader;
            this.imageloader.options.debugLogging=verbose;
            this.imageloader.options.cacheEnabled=cache;
            this.checkable=checkable;
            folderihicon= BitmapFactory.decodeResource(context.getResources(), R.drawable.folder_plain );
        }
               

        /**
         * A single formatter for the adapter, used by getView to show modification times.
         */
        public final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        /**
         * Caches the row's child views so that a reused row skips the findViewById lookups; pos is
         * the position the holder was built for.
         */
        public static final class ViewHolder {
            public TextView nameView;
            public TextView countView;
            public TextView sizeView;
            public TextView dateView;
            public TextView hiddenView;
            public CheckBox checkView;
            public ImageView iconView;
            public int pos;
            
        
        }
        
        /**
         * Map hash codes depend on their contents, so changing a map's entries after it is checked
         * makes contains and remove miss it.
         */
        public final HashSet<HashMap<String, Object>> checkeditems = new HashSet<>();

        public final int checkViewId, sizeViewId, dateViewId, nameViewId, iconViewId, hiddenViewId, countViewId;


        public boolean checkable=false;
        public boolean showDates=false;
        public boolean showSizes=false;
        public final ArrayList< HashMap< String,Object> > items;
        
        public final ImageLoader imageloader;
        public final Bitmap folderihicon;

        public final LinearLayout.LayoutParams iconParams;
        
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if ( convertView!=null ) {
            holder= (ViewHolder)convertView.getTag();
            convertView.forceLayout();
        }
        // a holder created for position 0 is never reused
        if ( convertView== null || holder==null || holder.pos==0 ) {
            
            // Only this branch calls super.getView, so the SimpleAdapter from/to binding runs only
            // when a holder is built. Everything that must change for each row is set further
            // down.
            convertView = super.getView(position, convertView, parent);
            holder=new ViewHolder();
            
            holder.nameView = (TextView) convertView.findViewById(nameViewId);
            holder.countView = (TextView) convertView.findViewById(countViewId);
            holder.sizeView = (TextView) convertView.findViewById(sizeViewId);
            holder.dateView = (TextView) convertView.findViewById(dateViewId);
            holder.iconView = (ImageView) convertView.findViewById(iconViewId);
            
            
            holder.checkView = (CheckBox)  convertView.findViewById(checkViewId);
            holder.hiddenView = (TextView) convertView.findViewById(hiddenViewId);
 
            holder.pos=position;
            convertView.setTag(holder);
            
        }

        // When file is null, isDirectory stays true, so the row shows the folder icon, and size,
        // date and checkbox are hidden.
        HashMap<String, Object> obj = items.get(position);
        FileEntry file = (FileEntry)obj.get("file");        
        String filename = (String)obj.get("filename");        
        holder.nameView.setText(filename);
        String fileType="";
        boolean isDirectory=true;
        long fileLastModified = 0;
        long fileSize = 0;
        if ( file!=null ) {
            // Each accessor is guarded separately, so a failure leaves its default (isDirectory
            // true, fileType empty) and the next one still runs.
            try {isDirectory = file.isDirectory(); } catch  (Exception e ) {}
            try {fileType = file.getMimeType(); } catch  (Exception e ) {}
            try {file.getName(); } catch  (Exception e ) {}
            try {  if ( isDirectory) { String countText = file.getKind() +" Items"; } } catch  (Exception e ) {}
            fileLastModified = file.getLastModified();
            fileSize = file.length();
        }
        
        FileEntry f=(FileEntry)obj.get("file");
        String fname= (String)obj.get("filename");
        
        holder.iconView.setImageBitmap(null);
        
        String ext="";
        // With the default empty fileType the extension is always computed from the filename.
        if ( !fileType.startsWith("..")) ext= FileUtils.getFileExtension(fname);
        
        // With a null filename the icon is cleared above and the remaining views keep whatever a
        // recycled row last showed.
        if ( fname!=null ) {
            
            
            holder.iconView.setLayoutParams(iconParams);
            // Size and date views are set to GONE when not shown, so a recycled row never keeps a
            // stale value.
            if ( showSizes && !isDirectory && f!=null ) { holder.sizeView.setVisibility(View.VISIBLE); holder.sizeView.setText(DownloadManager.formatSize(2, fileSize)); } else holder.sizeView.setVisibility(View.GONE);
            if ( showDates && f!=null ) { holder.dateView.setVisibility(View.VISIBLE); holder.dateView.setText( sdfDate.format(new Date(fileLastModified)) ); } else holder.dateView.setVisibility(View.GONE);

            holder.countView.setVisibility(View.GONE);
            holder.nameView.setMaxLines(2);
            holder.hiddenView.setVisibility(View.GONE);

            // The box is set both ways because the row may be recycled from a checked item.
            if ( holder.checkView!=null && f!=null && checkeditems.contains(obj) ) {
                holder.checkView.setChecked(true);
            } else if ( holder.checkView!=null ) holder.checkView.setChecked(false);
            
 
            if ( holder.checkView!=null ) {  
                if  (checkable && f!=null ) {
                    holder.checkView.setVisibility(View.VISIBLE);
                    // A new listener is attached on every bind, capturing the item now shown, so a
                    // click updates membership for that item and not an earlier one.
                    holder.checkView.setOnClickListener( new View.OnClickListener() { @Override
                        public void onClick(View v) {
                            // Perform action on click
                            if ( ((CheckBox)v).isChecked() ) checkeditems.add( obj );
                            else checkeditems.remove( obj );
                        }

                    });//listener
                }   else  holder.checkView.setVisibility(View.GONE);
            }//checkview  
            
            if ( isDirectory ) {
                holder.iconView.setImageBitmap(folderihicon);
            } else {
                ImageLoader loader=imageloader;
                boolean localfetch=false;
                // With the cache enabled and an image or video name, the MIME type is the key and
                // the local-fetch flag is true; otherwise the extension is the key with the flag
                // false. Each time, the view's tag is set to the key that is passed to load.
                if ( loader.options.cacheEnabled && ( FileUtils.isImage(fname) || FileUtils.isVideo(fname))   ) {
                    localfetch=true;
                    holder.iconView.setTag( fileType);
                    loader.load(fileType, holder.iconView, localfetch,null);
                    
                } else {
                    holder.iconView.setTag( ext);
                    loader.load(ext, holder.iconView, localfetch,null);
                }
            }//dir end
            
            
        }//filename    
        
        return convertView;
    }    
        
        
        /**
         * Only delegates; checkeditems is not cleared when the data changes.
         */
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
        
        
 
    }//fileListAdapter
