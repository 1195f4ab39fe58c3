/*
 * Decompresses each matching item's file from its source URL into a path built from the filePath
 * setting, then passes every item on in newItems for later tasks. run splits the items by
 * sourceFilter and calls decompress for each picked one. decompress opens a download client and
 * wraps the download either in a TAR reader or in a commons-compress decoder, chosen by
 * compression_type or autodetected. It then copies the bytes to an upload client, stopping at the
 * size cap from outputCap. gzip, bzip2 and xz go through MultiMemberInputStream, which chains one
 * single-member decoder per concatenated member over a shared buffered stream. Failed attempts are
 * retried with an optional delay, and the last failure is rethrown to run, which records it.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.MemoryLimitException;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class DecompressTask extends Task{
    public DecompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Runs the task on the calling thread and always returns null.
     */
    public Task go(){
        run();
        return null;
    }
    @Override
    public void run() {
        try {
            // Items matching sourceFilter collect here; all others go straight to newItems
            // untouched.
            Vector<Properties> foundFiles = new Vector<Properties>();
            int processed = 0;
            for(int x=0;x<items.size();x++) {
                Start.checkStatus(tracker, this);
                Properties item=(Properties)items.elementAt(x);
                lastItem=item;
                String url=item.getProperty("url");
                // An item is picked when its decoded URL matches the decoded sourceFilter and
                // either nothing was picked yet or process_first is not on; with process_first
                // true only the first match is decompressed and later matches pass through
                // unchanged.
                if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed==0 || prefs.getProperty("process_first", "false").equals("false"))){
                    Start.checkStatus(tracker, this);
                    foundFiles.addElement(item);
                    processed++;
                }else{
                    newItems.addElement(item);
                }
            }
            for(int x=0;x<foundFiles.size();x++){
                Properties decompressitem = foundFiles.elementAt(x);
                lastItem=decompressitem;
                Start.checkStatus(tracker, this);
                // The output path is the filePath setting with this item's variables filled in.
                String filePath=replace_vars_path(prefs.getProperty("filePath"), decompressitem, info);
                decompress(decompressitem, filePath, prefs.getProperty("compression_type"));
                // New path item for other tasks to use.
                if(prefs.getProperty("delete_original", "false").equals("true")){
                    decompressitem.put("name", Common.last(filePath));
                    decompressitem.put("the_file_name", Common.last(filePath));
                    decompressitem.put("the_file_path", filePath);
                    decompressitem.put("url", new VRL(filePath).toString());
                }
                Start.checkStatus(tracker, this);
                newItems.add(decompressitem);
                log(true, true+"", foundFiles);
                addStat(decompressitem, true);
            }
        } catch(Exception e) {
            // Any failure stops the remaining items; the error is stored and logged, and the item
            // being worked on is added to newItems once so later tasks still see it.
            drainLog(true);
            error=e;
            msg(e);
            log(false, e.toString(), null);
            if( newItems.indexOf( lastItem ) < 0 )
                newItems.addElement( lastItem );
        }
    }

    /** Ceiling on the decompressed size, in bytes. The "unzip_max_mb" setting is read
     * through task_bridge.SG when available (default 10240 MB); 0 or less turns the
     * cap off and returns -1. */
    long outputCap() {
        long mb = 10240;
        try {
            if (task_bridge != null) {
                // SG is looked up by reflection, so a bridge without it lands in the catch and
                // keeps the default.
                Object set = task_bridge.getClass().getDeclaredMethod("SG", String.class).invoke(task_bridge, "unzip_max_mb");
                // A blank value, the text null or the key name echoed back counts as unset.
                if (set != null && !set.toString().trim().equals("") && !set.toString().equals("null") && !set.toString().equals("unzip_max_mb"))
                    mb = Long.parseLong(set.toString().trim());
            }
        } catch (Exception e) { msg(e); }
        // Example: 10240 MB gives 10240 * 1024 * 1024 = 10,737,418,240 bytes.
        return mb <= 0 ? -1 : mb * 1024 * 1024;
    }

    /**
     * Decompresses the item's file to outputPath, retrying as configured.
     * @throws java.lang.Exception
     */
    public boolean decompress(Properties item, String outputPath, String mode) throws Exception {
        // retry counts extra attempts, so retry 2 gives three passes of this loop; a non-numeric
        // value throws before any attempt.
        int retries = Integer.parseInt(prefs.getProperty("retry", "0"))+1;
        int retry_attempt = 0;
        while (retry_attempt < retries) {
            // Source URL and client are rebuilt on each attempt, so a retry starts from a fresh
            // connection.
            VRL inPath = new VRL(item.getProperty("url"));
            GenericClient cIn = Common.getClientReplication(inPath.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
            InputStream in = null;
            Properties tempPrefs = GenericClient.copyConnectionItems(item);
            this.setClientConfig(tempPrefs, cIn, inPath);
            try
            {
            // S3 clients are logged in with the parent folder of the source path; every other
            // client gets the fixed task name instead.
            if(cIn instanceof S3CrushClient)
                cIn.login(inPath.getUsername(), inPath.getPassword(), Common.all_but_last(inPath.getPath()));
            else
                cIn.login(inPath.getUsername(), inPath.getPassword(), "DecompressTask");
            Start.checkStatus(tracker, this);
            long max_bytes = -1;
            // TAR mode reads only the first entry: its declared size becomes max_bytes so the copy
            // loop stops at that entry's end instead of running into later entries.
            if(mode!=null && mode.equals("TAR")){
                in = new TarArchiveInputStream(cIn.download(inPath.getPath(), 0, -1, true));
                max_bytes = ((TarArchiveInputStream) in).getNextTarEntry().getSize();
            }else {
                // Maps the configured type names to the names CompressorStreamFactory expects; any
                // other value is passed through as given.
                if(mode!=null && mode.equals("BZ2"))
                    mode = "bzip2";
                else if(mode!=null && mode.equals("GZ"))
                    mode = "gz";
                else if(mode!=null && mode.equals("LZMA"))
                    mode = "lzma";
                else if(mode!=null && mode.equals("PACK200"))
                    mode = "pack200";
                else if(mode!=null && mode.equals("XZ"))
                    mode = "xz";
                else if(mode!=null && mode.equals("Z"))
                    mode = "z";

                InputStream raw = cIn.download(inPath.getPath(), 0, -1, true);
                // Held in "in" until the decoder wraps it, so the catch below closes it if
                // the format can't be read.
                in = raw;
                // Autodetect the format only when no mode was given.
                if(mode == null || mode.equals("")) {
                    // detect peeks at the leading bytes and rewinds, so it needs mark and reset;
                    // the buffered wrapper provides that and is the stream handed to the decoder.
                    raw = new BufferedInputStream(raw);
                    mode = CompressorStreamFactory.detect(raw);
                    msg("Detected compression type:" + mode);
                }
                in = createDecompressor(mode, raw, this);
            }
                Start.checkStatus(tracker, this);
                lastItem=item;
                VRL outPath = new VRL(outputPath);
                Start.checkStatus(tracker, this);
                msg("Decompressing file entry:" + inPath.safe()+ " to " + outPath.safe());
                // The output client is separate from the input one, so source and destination can
                // use different protocols.
                GenericClient cOut = Common.getClientReplication(outPath.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
                OutputStream out = null;
                try {
                    this.setClientConfig(prefs, cOut, outPath);
                    cOut.setupConfig(prefs, item);
                    if(cOut instanceof S3CrushClient)
                        cOut.login(outPath.getUsername(), outPath.getPassword(), Common.all_but_last(outPath.getPath()));
                    else
                        cOut.login(outPath.getUsername(), outPath.getPassword(), "DecompressTask");
                    // An existing file at the output path is deleted first so the upload starts
                    // from an empty file.
                    if(cOut.stat(outPath.getPath()) != null){
                        cOut.delete(outPath.getPath());
                    }
                    out = cOut.upload(outPath.getPath(), 0, true, true);
                    byte buffer[] = new byte[65535];
                    int bytesRead = 0;
                    long total_bytes_read = 0;
                    // The cap is read once per attempt; -1 means no limit.
                    long cap = outputCap();
                    // Copies in chunks of up to 65535 bytes until read returns -1 or, in TAR mode,
                    // until max_bytes have been copied.
                    while (bytesRead >= 0) {
                        if (max_bytes > 0 && max_bytes - total_bytes_read <= 0)
                            break;
                        // The buffer shrinks to the bytes left in the entry so a read never passes
                        // its end; for a 100000-byte entry a full first read takes 65535 and the
                        // buffer then becomes 34465 bytes.
                        if (max_bytes > 0 && buffer.length > max_bytes - total_bytes_read)
                            buffer = new byte[(int) (max_bytes - total_bytes_read)];
                        Start.checkStatus(tracker, this);
                        bytesRead = in.read(buffer);
                        if (bytesRead > 0) {
                            total_bytes_read += bytesRead;
                            // The limit is checked before writing, so the chunk that crosses it is
                            // never written; the partial output is closed and deleted, and the
                            // IOException reaches the retry handling like any other failure.
                            if (cap > 0 && total_bytes_read > cap) {
                                out.close();
                                try { cOut.delete(outPath.getPath()); } catch (Exception e) { msg(e); }
                                throw new IOException("Decompress stopped: " + inPath.safe()
                                        + " expands to more than " + (cap / 1024 / 1024)
                                        + " MB (the server's unzip_max_mb).");
                            }
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    in.close();
                    out.close();

                    // The source is deleted only after both streams closed without error.
                    if(prefs.getProperty("delete_original", "false").equals("true")){
                        cIn.delete(inPath.getPath());
                    }
                } catch (Exception e) {
                    // Closes the upload and frees both connections, then rethrows so the outer catch
                    // decides whether to retry.
                    msg(e);
                    try { if (out != null) out.close(); } catch (Exception e2) { msg(e2); }
                    if (cOut != null) cOut.logout();
                    in.close();
                    if (cIn != null) cIn.logout();
                    throw e;
                }
                in.close();
                if (cIn != null) cIn.logout();
                if (cOut != null) cOut.logout();
                Start.checkStatus(tracker, this);
                drainLog();
            }
            catch(Exception e) {
                // Any failure in this attempt, including one rethrown by the inner handler, closes
                // the input and logs out the source client before deciding whether to retry.
                if (in != null) in.close();
                if (cIn != null) cIn.logout();
                retry_attempt++;
                drainLog();
                // After the last allowed attempt the exception goes up to run.
                if( retry_attempt >= retries ) {
                    throw e;
                }
                // The number shown is the attempt about to start: after the first failure it reads
                // 2.
                msg("Retrying (" + ( retry_attempt + 1 ) + "):" + e);
                // retry_delay is in seconds, so 5 gives a 5000 ms pause; with power_of_two_delay
                // on, set_power_of_two_delay receives that base delay and the count of earlier
                // retries, 0 for the first retry.
                long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
                if( prefs.getProperty("power_of_two_delay", "false").equals("true") )
                    delay = set_power_of_two_delay( delay, retry_attempt-1 );
                Thread.sleep( delay );
                continue;
            }
            // Reached only after a successful attempt.
            break;
        }
        // Success returns true; failure always ends in an exception, never false.
        return true;
    }

    /**
     * Wraps {@link #createSingleDecompressor} with {@link MultiMemberInputStream} for the
     * formats that may hold several concatenated members (gzip, bzip2 and xz). Other formats
     * keep the plain single-stream decompressor.
     */
    public static InputStream createDecompressor(String mode, InputStream in, Task task) throws Exception {
        // mode must not be null here; names are matched ignoring case, so both the mapped names
        // and names returned by detect qualify.
        if(mode.equalsIgnoreCase("gz") || mode.equalsIgnoreCase("bzip2") || mode.equalsIgnoreCase("xz"))
            return new MultiMemberInputStream(mode, in, task);
        return createSingleDecompressor(mode, in);
    }

    /**
     * Single-member decompressor with concatenated decompression off and a memory limit;
     * a memory limit failure is rethrown as an IOException with a hint.
     */
    static InputStream createSingleDecompressor(String mode, InputStream in) throws Exception {
        try {
            // The first argument turns off decoding past the first member, leaving member chaining
            // to MultiMemberInputStream so it can stop at trailing data; the second passes the
            // limit in KB.
            return new CompressorStreamFactory(false, getMemoryLimitKb()).createCompressorInputStream(mode, in);
        } catch (CompressorException e) {
            // Only a memory limit failure is rewrapped; other format errors are rethrown as they
            // are.
            if (e.getCause() instanceof MemoryLimitException)
                throw memoryLimitError((MemoryLimitException) e.getCause());
            throw e;
        }
    }

    /** Memory limit in KB; a system property value of 0 or less picks an automatic limit. */
    public static int getMemoryLimitKb() {
        // The property is in MB; a non-numeric value throws NumberFormatException.
        long limit_mb = Long.parseLong(System.getProperty("crushftp.decompress.memory_limit_mb", "0"));
        if (limit_mb <= 0L)
            // A quarter of the heap, at least 96 MB and at most 256 MB.
            limit_mb = Math.min(256L, Math.max(96L, Runtime.getRuntime().maxMemory() / 4 / 1024 / 1024));
        // Example: a 2048 MB heap gives 512, capped to 256 MB, so 262144 KB; a 256 MB heap gives
        // 64, raised to 96 MB, so 98304 KB. The min keeps large configured values within int
        // range.
        return (int) Math.min(Integer.MAX_VALUE, limit_mb * 1024);
    }

    /**
     * Keeps the library message and cause, adding the name of the system property that raises the
     * limit.
     */
    static IOException memoryLimitError(MemoryLimitException e) {
        return new IOException(e.getMessage()
                + " Set -Dcrushftp.decompress.memory_limit_mb to raise the limit if the file is genuine.", e);
    }

    /**
     * Reads a concatenation of several gzip/bzip2/xz members as one byte stream.
     *
     * After each member it peeks at the next bytes:
     *   - the format's own magic again  -> the next member follows, keep reading
     *   - EOF (after null padding for xz) -> end of file, stop
     *   - anything else                 -> trailing data, stop and ignore it
     * A next member that fails to open is reported as an IOException.
     */
    public static class MultiMemberInputStream extends InputStream {
        /**
         * mode decides which signature counts as a new member; raw is the one buffered stream
         * shared by every member decoder, and current becomes null once the end is reached.
         */
        String mode = null;
        BufferedInputStream raw = null;
        InputStream current = null;
        Task task = null;

        public MultiMemberInputStream(String mode, InputStream in, Task task) throws Exception {
            this.mode = mode;
            this.task = task;
            // Buffered so member boundaries can be peeked with mark/reset.
            raw = new BufferedInputStream(in);
            // The first member's decoder is opened at once, so an unreadable start of file fails
            // in the constructor rather than on the first read.
            current = createSingleDecompressor(mode, raw);
        }

        @Override
        public int read() throws IOException {
            byte b[] = new byte[1];
            int n = 0;
            // Loops past zero-length reads so -1 is returned only at the real end.
            while (n == 0)
                n = read(b, 0, 1);
            return n < 0 ? -1 : (b[0] & 0xFF);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // When the current member ends, the next one is opened on the same raw stream and
            // reading continues in the same call, so callers see one continuous stream.
            while (current != null) {
                int n;
                try {
                    n = current.read(b, off, len);
                } catch (MemoryLimitException e) {
                    // Memory limit errors raised while reading, not only while opening, get the
                    // same hint.
                    throw memoryLimitError(e);
                }
                // Zero is returned as is; only -1 moves on to the next member.
                if (n >= 0)
                    return n;
                if (!nextMember())
                    current = null; // end of file
            }
            return -1;
        }

        /**
         * Probes whether another member follows the one just finished; on success it becomes the
         * new current decompressor.
         */
        boolean nextMember() throws IOException {
            // Skip null padding bytes between xz streams.
            if (mode.equalsIgnoreCase("xz")) {
                // Each zero byte moves the mark forward; reset then unreads the first non-zero
                // byte or EOF, so the signature check starts right at it.
                raw.mark(1);
                while (raw.read() == 0)
                    raw.mark(1);
                raw.reset();
            }

            // Twelve bytes cover the xz check and more than the gzip and bzip2 checks need; the
            // loop reads until 12 bytes are in or EOF, since one read may return fewer.
            byte sig[] = new byte[12];
            raw.mark(sig.length);
            int len = 0;
            while (len < sig.length) {
                int n = raw.read(sig, len, sig.length - len);
                if (n < 0)
                    break;
                len += n;
            }
            // Rewinds so the decoder opened next reads the signature itself.
            raw.reset();
            if (len == 0)
                return false; // clean EOF

            // A partial signature at EOF, such as 2 bytes after a gzip member, fails the length
            // test and is treated as trailing data.
            boolean next = false;
            if (mode.equalsIgnoreCase("gz"))
                next = len >= 3 && (sig[0] & 0xFF) == 0x1F && (sig[1] & 0xFF) == 0x8B && sig[2] == 0x08;
            else if (mode.equalsIgnoreCase("bzip2"))
                next = len >= 4 && sig[0] == 'B' && sig[1] == 'Z' && sig[2] == 'h' && sig[3] >= '1' && sig[3] <= '9';
            else if (mode.equalsIgnoreCase("xz"))
                next = XZCompressorInputStream.matches(sig, len);

            if (!next) {
                // Trailing bytes that do not look like a member end the stream without error; only
                // a message is logged.
                if (task != null)
                    task.msg("Ignoring trailing data after the last complete " + mode + " member.");
                return false; // trailing data is treated as end of file
            }
            // Any failure opening the next member, such as a truncated header, surfaces from read
            // as an IOException naming the cause.
            try {
                current = createSingleDecompressor(mode, raw);
                return true;
            } catch (Exception e) {
                Throwable c = e.getCause() != null ? e.getCause() : e;
                throw new IOException("Next " + mode + " member is corrupt or incomplete: " + c, e);
            }
        }

        @Override
        public void close() throws IOException {
            // Closes the last member decoder, then the shared raw stream and the download stream
            // beneath it.
            if (current != null)
                current.close();
            raw.close();
        }
    }
}
