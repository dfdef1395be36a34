/*
 * Extracts from a zip only the entries named in the expected map, each of which must be stored
 * uncompressed, have its listed size, lie under dragon2017/ and appear once; any other entry
 * aborts. Each entry is copied to a temporary sibling file, checked against the entry's size and
 * CRC, synced, then renamed into place. Progress is reported as bytes written against the sum of
 * expected sizes. The number of distinct names seen must finally equal the map size.
 */
package com.belmeren.resources;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Safely extracts only the expected ZO resource entries with exact sizes/checksums. */
public final class ResourceInstaller {
    public interface Listener { void update(long written,long total); }
    public static void extract(File zip,File destination,Map<String,Long>expected,Listener listener)throws Exception{long total=0;for(Long size:expected.values())total+=size.longValue();
        // The trailing separator stops a sibling directory whose name begins with the
        // destination's name from passing the prefix check.
        ZipFile file=new ZipFile(zip);Set<String>seen=new HashSet<String>();String prefix=destination.getCanonicalPath()+File.separator;byte[]buffer=new byte[256<<10];long written=0;
        try{for(Enumeration<?extends ZipEntry>entries=file.entries();entries.hasMoreElements();){
            if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Setup paused. Tap Retry download.");
            ZipEntry entry=entries.nextElement();String name=entry.getName();Long size=expected.get(name);if(entry.isDirectory()||size==null||!seen.add(name)||entry.getSize()!=size.longValue()||entry.getMethod()!=ZipEntry.STORED||!name.startsWith("dragon2017/")||name.contains("\\"))throw new IOException("Resource package does not match this app.");
            // The canonical path check rejects names that resolve outside the destination, such as
            // ones containing "..".
            File output=new File(destination,name);String canonical=output.getCanonicalPath();if(!canonical.startsWith(prefix))throw new IOException("Invalid resource path.");File parent=output.getParentFile();if(!parent.isDirectory()&&!parent.mkdirs())throw new IOException("Cannot create resource directory.");
            File temporary=new File(output.getPath()+".zoml-downloading");CRC32 crc=new CRC32();long copied=0;
            try{InputStream input=file.getInputStream(entry);
                // Stops as soon as more bytes arrive than the expected size, before writing them.
                try{FileOutputStream stream=new FileOutputStream(temporary);OutputStream out=new BufferedOutputStream(stream,256<<10);try{int read;while((read=input.read(buffer))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Setup paused. Tap Retry download.");copied+=read;if(copied>size)throw new IOException("Resource size mismatch.");out.write(buffer,0,read);crc.update(buffer,0,read);written+=read;listener.update(written,total);}out.flush();stream.getFD().sync();}finally{out.close();}}finally{input.close();}
                // Both the copied length and the CRC32 must match before the temporary file may
                // replace the output.
                if(copied!=size||crc.getValue()!=entry.getCrc())throw new IOException("Resource checksum mismatch. Please retry.");
                if(!temporary.renameTo(output))throw new IOException("Cannot save resource file.");
            }catch(Throwable failure){temporary.delete();throw failure;}
        }if(seen.size()!=expected.size())throw new IOException("Incomplete resource package.");}finally{file.close();}}
}
