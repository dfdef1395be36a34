/*
 * Downloads one fixed-size file over HTTPS as six parallel byte ranges into a preallocated partial
 * file, resuming from saved per-range counts, then checks its SHA-256 and renames it to the final
 * archive. download drives the flow: it reuses a verified finished file, probes the server with
 * HEAD, restores or resets the checkpoint, runs one fetch task per unfinished range, then
 * verifies. Worker threads share the progress array, the synced durable counts guarded by the
 * object lock, and the set of open connections. Reported totals come from progress, which can run
 * ahead of what is saved to disk.
 */
package com.belmeren.resources;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongArray;

/** Resumable parallel downloader with bounded exponential reconnect delays. */
public final class ResourceDownloader {
    /**
     * Bytes a range may receive beyond its last synced count before the partial file is synced and
     * the counts saved again (4 MiB).
     */
    private static final long CHECKPOINT = 4L<<20;
    /**
     * Number of ranges and threads; it is also saved in the metadata, so a checkpoint written with
     * another count is discarded.
     */
    private static final int WORKERS = 6;

    public interface Listener { void update(long received,long total); void status(String text); }
    public interface Connections { HttpURLConnection open(URL url)throws IOException; }

    private final URL url; private final File folder; private final long size; private final String hash;
    private final Listener listener; private final Connections factory;
    private final File partial,metadata,finished; private String etag="";
    /**
     * progress holds bytes written per range and feeds publish; durable holds bytes synced to disk
     * and is what persist saves, so after a restart only durable bytes count as received.
     */
    private final AtomicLongArray progress=new AtomicLongArray(WORKERS); private final long[] durable=new long[WORKERS];
    /**
     * Concurrent set so the thread finishing download can disconnect connections that workers
     * still hold open.
     */
    private final Set<HttpURLConnection> active=Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection,Boolean>());
    private volatile boolean stopped;

    public ResourceDownloader(URL url,File folder,long size,String hash,Listener listener,Connections factory){
        // Accepts only https to the two listed hosts with no user info, port or fragment, a
        // positive size, and a 64-character lowercase hex hash, because it is compared as a string
        // with sha256 output.
        if(!"https".equals(url.getProtocol()) || (!"files.asset-cdn.example".equals(url.getHost()) && !"mirror.asset-cdn.example".equals(url.getHost())) || url.getUserInfo()!=null || url.getPort()!=-1 || url.getRef()!=null || size<=0 || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid resource download configuration");
        this.url=url; this.folder=folder; this.size=size; this.hash=hash; this.listener=listener; this.factory=factory;
        partial=new File(folder,"resources.part"); metadata=new File(folder,"download.properties"); finished=new File(folder,"resources.zip");
    }
    public ResourceDownloader(URL url,File folder,long size,String hash,Listener listener){
        this(url,folder,size,hash,listener,new Connections(){public HttpURLConnection open(URL u)throws IOException{return(HttpURLConnection)u.openConnection();}});
    }

    public File download()throws Exception{
        if(!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create download cache.");
        // A finished file with the right size and hash is returned without any network access; any
        // other file at that path is deleted first.
        if(finished.isFile()){ listener.status("Checking saved download…"); if(finished.length()==size && hash.equals(sha256(finished))){listener.update(size,size);return finished;} deleteOwned(finished); }
        // HEAD must report the expected length and byte-range support; its ETag, if present, is
        // sent later as If-Range, compared with each range response, and must equal the saved one
        // for a checkpoint to be reused.
        HttpURLConnection connection=connection(); try{connection.setRequestMethod("HEAD");if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK || parseLength(connection.getHeaderField("Content-Length"))!=size)throw new IOException("Resource server returned an unexpected file. Please retry.");if(!"bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges")))throw new IOException("Resource server does not support resumable downloads.");String value=connection.getHeaderField("ETag"); if(value!=null) etag=value;}finally{close(connection);}
        // Order matters: loadCheckpoint needs the ETag from HEAD, setLength preallocates so each
        // worker can seek straight to its own offset, and persist writes metadata before any range
        // completes.
        loadCheckpoint(); RandomAccessFile raf=new RandomAccessFile(partial,"rw"); try{raf.setLength(size);}finally{raf.close();} persist(); publish(); listener.status("Downloading English resources…");
        // Only ranges with bytes left are scheduled, and the first failing task's cause is
        // rethrown. The finally sets stopped and disconnects open connections so other workers
        // leave their reads, then waits up to 35 seconds for them to end.
        ExecutorService executor=Executors.newFixedThreadPool(WORKERS); CompletionService<Void>done=new ExecutorCompletionService<Void>(executor); int scheduled=0; try{for(int i=0;i<WORKERS;i++){final int id=i; if(progress.get(id)<length(id)){done.submit(new Callable<Void>(){public Void call()throws Exception{fetch(id);return null;}});scheduled++;}}for(int i=0;i<scheduled;i++)done.take().get();}catch(ExecutionException e){Throwable cause=e.getCause();if(cause instanceof Exception)throw(Exception)cause;throw new IOException("Resource download failed.");}finally{stopped=true;for(HttpURLConnection workerConnection:active)workerConnection.disconnect();executor.shutdownNow();if(!executor.awaitTermination(35,TimeUnit.SECONDS))throw new IOException("Download is still stopping. Please reopen ZO MLBB before retrying.");}
        // On checksum failure both partial file and metadata are deleted so the next run starts
        // from zero; on success the metadata is removed only after the rename.
        listener.status("Verifying complete download…"); if(partial.length()!=size || !hash.equals(sha256(partial))){deleteOwned(partial);deleteOwned(metadata);throw new IOException("Download checksum failed. Tap Retry download to get a clean copy.");} if(!partial.renameTo(finished))throw new IOException("Cannot save verified resource download."); deleteOwned(metadata); publish(); return finished;
    }

    /**
     * Redirects are not followed and identity encoding is requested, so Content-Range offsets
     * match file bytes. Each connection stays in active until close removes it.
     */
    private HttpURLConnection connection()throws IOException{HttpURLConnection connection=factory.open(url);connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(15000);connection.setReadTimeout(30000);connection.setRequestProperty("Accept-Encoding","identity");connection.setRequestProperty("User-Agent","ZO-MLBB-ResourceSetup/1");active.add(connection);return connection;}
    private void close(HttpURLConnection connection){active.remove(connection);connection.disconnect();}
    /**
     * Integer division splits size without gaps or overlap; for example size 100 gives starts 0,
     * 16, 33, 50, 66, 83 and lengths 16, 17, 17, 16, 17, 17.
     */
    private long start(int id){return id*size/WORKERS;}private long length(int id){return(id+1)*size/WORKERS-start(id);}
    /**
     * Up to six attempts, each resuming from this range's current progress count rather than from
     * its start.
     */
    private void fetch(int id)throws Exception{byte[]buffer=new byte[256<<10];IOException last=null;for(int attempt=0;attempt<6;attempt++){
        if(stopped||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Download paused.");
        // begin above end means the range is already complete.
        long received=progress.get(id);long begin=start(id)+received;long end=start(id)+length(id)-1L;if(begin>end)return;HttpURLConnection c=connection();RandomAccessFile file=null;
        // The server must answer 206 with exactly the requested Content-Range, no transfer
        // encoding and the matching Content-Length; if the resource changed, If-Range makes the
        // server send the whole file, which fails the 206 check.
        try{c.setRequestProperty("Range","bytes="+begin+"-"+end);if(!etag.isEmpty())c.setRequestProperty("If-Range",etag);if(c.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL)throw new IOException("Resource range request failed. Retry download.");validateRange(c.getHeaderField("Content-Range"),begin,end,size);String encoding=c.getHeaderField("Content-Encoding");if(encoding!=null&&!"identity".equalsIgnoreCase(encoding))throw new IOException("Unexpected resource transfer encoding.");if(parseLength(c.getHeaderField("Content-Length"))!=end-begin+1)throw new IOException("Resource range length mismatch.");
            String tag=c.getHeaderField("ETag");if(!etag.isEmpty()&&tag!=null&&!etag.equals(tag))throw new IOException("Resource file changed during download.");
            listener.status("Downloading English resources…");file=new RandomAccessFile(partial,"rw");file.seek(begin);InputStream input=c.getInputStream();
            // Reads are capped at the bytes left in the range, and once full one more read must
            // report end of stream; the file is synced whenever unsaved bytes reach CHECKPOINT.
            try{while(received<length(id)){if(stopped||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Download paused.");int read=input.read(buffer,0,(int)Math.min(buffer.length,length(id)-received));if(read<0)throw new EOFException("Download interrupted; resuming saved bytes.");if(read==0)continue;file.write(buffer,0,read);received+=read;progress.set(id,received);publish();if(received-durableValue(id)>=CHECKPOINT)checkpoint(id,received,file);}if(input.read()!=-1)throw new IOException("Resource range overflow.");}finally{input.close();}
            // Final sync so the whole range is recorded as durable before returning.
            checkpoint(id,received,file);
        }catch(IOException e){last=e;
            // Keep the bytes already written, then retry unless the download is being stopped.
            try{if(file!=null)checkpoint(id,received,file);if(stopped||Thread.currentThread().isInterrupted())throw e;}catch(Throwable failure){if(file!=null)file.close();close(c);throw failure;}
            if(file!=null)file.close();close(c);
            // Waits 1, 2, 4, then 8 seconds (the cap) before the next attempt.
            listener.status("Connection interrupted; resuming download…");Thread.sleep(Math.min(8000,1000L<<attempt));continue;
        }catch(Throwable failure){if(file!=null)file.close();close(c);throw failure;}
        // After six failed attempts the last IOException becomes the cause; saved counts remain
        // for a later run.
        file.close();close(c);return;}throw new IOException("Download paused. Check your connection and tap Retry download. Saved progress is kept.",last);}
    private synchronized long durableValue(int id){return durable[id];}
    /**
     * Syncs file data before recording the count, so a saved count never claims bytes that were
     * not yet written to disk. Synchronized because workers share durable and the metadata file.
     */
    private synchronized void checkpoint(int id,long received,RandomAccessFile file)throws IOException{file.getFD().sync();durable[id]=received;persist();}
    /**
     * Writes and syncs a separate file, then renames it over the metadata instead of rewriting the
     * metadata in place.
     */
    private synchronized void persist()throws IOException{Properties p=new Properties();p.setProperty("hash",hash);p.setProperty("size",Long.toString(size));p.setProperty("etag",etag);p.setProperty("workers",Integer.toString(WORKERS));for(int i=0;i<WORKERS;i++)p.setProperty("received."+i,Long.toString(durable[i]));File t=new File(folder,"download.properties.new");FileOutputStream out=new FileOutputStream(t);try{p.store(out,"ZO MLBB resumable resource download");out.getFD().sync();}finally{out.close();}if(!t.renameTo(metadata))throw new IOException("Cannot save download progress.");}
    /**
     * Saved counts are reused only when the partial file exists at full size and the metadata
     * matches hash, size, ETag and worker count with each count within 0 to its range length;
     * otherwise both files are deleted and every range restarts at zero.
     */
    private void loadCheckpoint()throws IOException{Properties p=new Properties();boolean usable=partial.isFile()&&partial.length()==size&&metadata.isFile();if(usable){FileInputStream in=new FileInputStream(metadata);try{p.load(in);}finally{in.close();}usable=hash.equals(p.getProperty("hash"))&&Long.toString(size).equals(p.getProperty("size"))&&etag.equals(p.getProperty("etag"))&&Integer.toString(WORKERS).equals(p.getProperty("workers"));for(int i=0;usable&&i<WORKERS;i++)try{long value=Long.parseLong(p.getProperty("received."+i));if(value<0||value>length(i))usable=false;else durable[i]=value;}catch(RuntimeException invalid){usable=false;}}if(!usable){deleteOwned(partial);deleteOwned(metadata);Arrays.fill(durable,0L);}for(int i=0;i<WORKERS;i++)progress.set(i,durable[i]);}
    /**
     * Sums progress across ranges; workers call it concurrently, so the total is a snapshot.
     */
    private void publish(){long total=0;for(int i=0;i<WORKERS;i++)total+=progress.get(i);listener.update(total,size);}

    /**
     * Requires an exact string match; begin 0, end 16, total 100 needs "bytes 0-16/100".
     */
    public static void validateRange(String value,long begin,long end,long total)throws IOException{if(!(("bytes "+begin+"-"+end+"/"+total).equals(value)))throw new IOException("Invalid resource Content-Range.");}
    /**
     * A missing or non-numeric header becomes an IOException.
     */
    private static long parseLength(String value)throws IOException{try{return Long.parseLong(value);}catch(Exception e){throw new IOException("Missing resource length.");}}
    /**
     * Returns lowercase hex and stops with InterruptedIOException if the thread is interrupted
     * between chunks.
     */
    public static String sha256(File file)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");InputStream in=new BufferedInputStream(new FileInputStream(file),256<<10);try{byte[] b=new byte[256<<10];int r;while((r=in.read(b))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Setup paused.");d.update(b,0,r);}}finally{in.close();}StringBuilder out=new StringBuilder();for(byte x:d.digest())out.append(String.format(Locale.US,"%02x",x&255));return out.toString();}
    /**
     * A file that does not exist is not an error.
     */
    private static void deleteOwned(File file)throws IOException{if(file.exists()&&!file.delete())throw new IOException("Cannot reset temporary download.");}
}
