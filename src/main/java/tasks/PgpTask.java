/*
 * Runs a pipeline step that PGP-encrypts, decrypts or reads key details for the items whose URL
 * matches a source filter, and passes every other item through unchanged. run splits the items
 * into a work list and newItems, then picks get_key_params, encrypt or decrypt by the
 * encryption_method setting; encrypt and decrypt share load_key to fetch key material from a URL
 * or from the server keystore. Encrypt and decrypt stream each file from a client download into a
 * client upload, on most protocols under a temporary name that is then renamed, and rewrite the
 * item's url, name, hash and size. A failure inside one file's processing is recorded and the loop
 * moves on to the next file, and the last such failure is rethrown at the end; lastItem lets run
 * forward the item that was in progress when an exception escapes.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.KeyStore;
import com.didisoft.pgp.PGPLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task {

    /**
     * Hands all inputs to the base Task unchanged; this class adds no fields, so every setting is
     * read later from prefs and info.
     */
    public PgpTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Does all of the work on the caller's thread and returns null, so no follow-on task is
     * chained from here.
     */
    public Task go() {
        run();
        return null;
    }

    public void run() {
        try {
            // Holds the matched items that will be processed; unmatched items go straight to
            // newItems in their original order.
            Vector foundFiles = new Vector();

            int processed = 0;
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker, this);
                Properties item = (Properties) items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");

                // The sourceFilter pattern has its variables filled from this item and info, and
                // both the pattern and the URL are URL-decoded before matching, so an encoded
                // space in either still compares equal.
                boolean found = com.crushftp.client.Common.do_search(com.crushftp.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.crushftp.client.Common.url_decode(url), false, 0);

                // With process_first set to true, only the first matching item is taken: for three
                // matching items, the first goes to foundFiles and the second and third fall
                // through to newItems untouched.
                if (found && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
                    processed++;
                    Start.checkStatus(tracker, this);
                    foundFiles.addElement(item);
                }
                else {
                    newItems.addElement(item);
                }
            }
            // Logs the size of the work list before dispatch, so a count of zero shows that the
            // filter matched nothing.
            msg("PGP filtering has " + foundFiles.size() + " items.");

            // This branch runs for any list size, including zero; encrypt and decrypt then return
            // false at once, and get_key_params loops over nothing.
            if (foundFiles.size() >= 0) {
                Start.checkStatus(tracker, this);

                // The method match ignores case, and any value other than info or encrypt,
                // including a missing one, selects decryption.
                if (prefs.getProperty("encryption_method", "").equalsIgnoreCase("info")) {
                    get_key_params(foundFiles);
                }
                else if (prefs.getProperty("encryption_method", "").equalsIgnoreCase("encrypt")) {
                    encrypt(foundFiles);
                }
                else {
                    decrypt(foundFiles);
                }

            }

        } catch (Exception e) {
            // The error is kept on the task and logged, so the exception is not passed on to the
            // caller of run.
            this.error = e;
            msg(e);
            this.drainLog(true);
            log(false, e.toString(), null);
            // Forwards the item that was being handled when the failure happened, unless it is
            // already in newItems, so it is not lost and not listed twice.
            if (this.newItems.indexOf(lastItem) < 0) {
                this.newItems.addElement(lastItem);
            }
        }
    }//Run()

    /**
     * Encrypts each non-directory file to name.pgp using a password, a public key, or a public key
     * plus a signing private key, then optionally deletes the source. It returns false for an
     * empty list and true once the loop finishes with no failures; otherwise it rethrows the last
     * failure after every file has been tried.
     */
    public boolean encrypt(Vector files) throws Exception {
        Exception e2 = null;
        Start.checkStatus(tracker, this);
        if (files.isEmpty()) {
            return false;
        }

        PGPLib pgp = new PGPLib();
        // The armor version header is changed only when ASCII armor is requested; it becomes the
        // uppercased application name followed by a marker and padding spaces.
        if (prefs.getProperty("ascii_armor", "false").equals("true")) {
            pgp.setAsciiVersionHeader(System.getProperty("appname", "CrushFTP").toUpperCase() + "#                                        ");
        }
        msg("PGPLib:" + pgp.getAsciiVersionHeader());
        // Expired keys are accepted, so a key past its expiry date still encrypts instead of
        // failing the step.
        pgp.setUseExpiredKeys(true);

        ByteArrayOutputStream baos_public_key = null;
        ByteArrayOutputStream baos_private_key = null;

        // The stored key_password is decoded, and its variables are then filled from the first
        // file only, so every file in this run uses that same passphrase.
        String private_pass = com.crushftp.client.Common.encryptDecrypt(prefs.getProperty("key_password", ""), false);
        private_pass = replace_vars_line(private_pass, (Properties) files.get(0), info);
        // A key_path that starts with password: means symmetric encryption, so no key files are
        // loaded and both key buffers stay null.
        if (!prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")) {
            baos_public_key = (ByteArrayOutputStream) load_key(replace_vars_path(prefs.getProperty("key_path"), (Properties) files.get(0), info), false);
            if (prefs.getProperty("sign", "false").equals("true")) {
                String private_path = replace_vars_path(prefs.getProperty("private_key_path"), (Properties) files.get(0), info);
                // Private keys taken from the server keystore are unlocked with a fixed built-in
                // passphrase instead of the configured password.
                if (private_path.toLowerCase().startsWith("pgp:/")) {
                    private_pass = "crushftp";
                }
                // Key files are read once, before the loop, and are rewrapped in a fresh input
                // stream for each file, because the library consumes each stream it is given.
                baos_private_key = (ByteArrayOutputStream) load_key(private_path, true);
            }
        }

        for (int xx = 0; xx < files.size(); xx++) {
            Start.checkStatus(tracker, this);
            Properties item = (Properties) files.elementAt(xx);
            lastItem = item;
            // Directories are passed through unchanged, because only file content can be
            // encrypted.
            if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
                newItems.addElement(item);
                continue;
            }

            // On protocols other than S3 the output goes to a temporary name ending in
            // .encrypting.pgp, and the rename to .pgp happens only after success, so a partial
            // file never carries the final name.
            VRL vrl = new VRL(item.getProperty("url"));
            VRL vrl2 = null;
            if (new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("S3")) {// S3 is written directly under the final name
                vrl2 = new VRL(com.crushftp.client.Common.all_but_last(item.getProperty("url")) + item.getProperty("the_file_name") + ".pgp");
            }
            else {
                vrl2 = new VRL(com.crushftp.client.Common.all_but_last(item.getProperty("url")) + item.getProperty("the_file_name") + ".encrypting.pgp");
            }
            msg("PGP encrypt src:" + vrl.safe() + " dest:" + vrl2.safe());

            // The source and destination get separate clients, even when both are on the same
            // host; both are handed back to the cache in the finally block.
            GenericClient c = getClient(vrl, prefs, item);

            GenericClient cOut = getClient(vrl2, prefs, item);
            msg("Encrypting " + vrl.safe());
            try {
                Start.checkStatus(tracker, this);
                // The digest runs over every byte of the output file, the size trailer's second
                // upload included, whose own MD5 would cover the trailer alone.
                java.security.MessageDigest md5 = java.security.MessageDigest.getInstance(System.getProperty("crushftp.hash_algorithm", "MD5"));
                OutputStream c_out = new java.security.DigestOutputStream(cOut.upload(vrl2.getPath(), 0, true, true), md5);
                Properties tail_stat = null;
                // A cipher name that is blank or NULL keeps the key's own algorithm preferences;
                // any other value forces that cipher regardless of what the key prefers.
                String cypher = prefs.getProperty("encryption_cypher", "").trim();
                if (!cypher.equals("") && !cypher.equalsIgnoreCase("NULL")) {
                    pgp.setOverrideKeyAlgorithmPreferences(true);
                    pgp.setCypher(cypher);
                }
                InputStream c_in = null;
                try {
                    // The source size is read before the download starts, because it becomes the
                    // size hint written after the encrypted data.
                    if (prefs.getProperty("hint_decrypted_size", "true").equals("true")) {
                        tail_stat = c.stat(vrl.getPath());
                    }
                    c_in = c.download(vrl.getPath(), 0, -1, true);
                    // Only the password branch re-reads and decodes key_password with this item's
                    // variables, while the key branches use keys loaded from the first item.
                    if (prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")) {
                        pgp.encryptStreamPBE(
                                c_in,
                                item.getProperty("the_file_name"),
                                replace_vars_line(com.crushftp.client.Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), item, info),
                                c_out,
                                prefs.getProperty("ascii_armor", "false").equals("true"),
                                System.getProperty("crushftp.pgp_integrity_protect", "false").equals("true"));
                    }
                    else if (prefs.getProperty("sign", "false").equals("true")) {
                        // Signing uses the private key and the passphrase prepared before the
                        // loop, together with the recipient public key.
                        pgp.signAndEncryptStream(
                                c_in,
                                item.getProperty("the_file_name"),
                                new ByteArrayInputStream(baos_private_key.toByteArray()),
                                private_pass,
                                new ByteArrayInputStream(baos_public_key.toByteArray()),
                                c_out,
                                prefs.getProperty("ascii_armor", "false").equals("true"),
                                System.getProperty("crushftp.pgp_integrity_protect", "false").equals("true"));
                    }
                    else {
                        pgp.encryptStream(
                                c_in,
                                item.getProperty("the_file_name"),
                                new ByteArrayInputStream(baos_public_key.toByteArray()),
                                c_out,
                                prefs.getProperty("ascii_armor", "false").equals("true"),
                                System.getProperty("crushftp.pgp_integrity_protect", "false").equals("true"));
                    }
                    // Binary output is closed first so its size can be read; the hint is then
                    // appended at that offset. For example, a 1000-byte source whose encrypted
                    // file is 612 bytes gets the text :::CRUSHFTP#1000 written starting at offset
                    // 612.
                    if (prefs.getProperty("hint_decrypted_size", "true").equals("true")) {
                        if (prefs.getProperty("ascii_armor", "false").equals("false")) {
                            if (c_out != null) {
                                c_out.close();
                            }
                            // append the original size as a trailer after the encrypted data
                            long pos = Long.parseLong(c.stat(vrl2.getPath()).getProperty("size"));
                            // The same digest object is wrapped around the appending upload, so
                            // the final hash covers both the encrypted bytes and the trailer.
                            c_out = new java.security.DigestOutputStream(cOut.upload(vrl2.getPath(), pos, false, true), md5);
                            c_out.write(("" + ":::CRUSHFTP#" + tail_stat.getProperty("size")).getBytes());
                            c_out.close();
                        }
                        else {
                            if (c_out != null) {
                                c_out.close();
                            }
                            //ASCII mode so we can't seek the file to write the tail. However, we can use a server command to write the tail.
                            try {//SITE PGP_HEADER_SIZE 1234 /full/path/to/file
                                // The command is sent through the source client and names the
                                // destination path; any failure becomes an IOException, which the
                                // catch below handles by removing the output file.
                                c.doCommand("SITE PGP_HEADER_SIZE " + tail_stat.getProperty("size") + " " + vrl2.getPath());
                            } catch (Exception e) {
                                throw new IOException(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // delete the partial output file so later runs start clean
                    if (c_out != null) {
                        // The stream is closed and set to null before the delete, so the finally
                        // block does not close it a second time.
                        c_out.close();
                        c_out = null;
                        try {
                            if (cOut != null && cOut.stat(vrl2.getPath()) != null) {
                                cOut.delete(vrl2.getPath());
                            }
                        } catch (Exception ed) {
                            msg(ed);
                        }
                    }
                    // The original exception is rethrown, so the outer catch records it and goes
                    // on to the next file.
                    throw e;
                } finally {
                    if (c_in != null) {
                        c_in.close();
                    }
                    if (c_out != null) {
                        c_out.close();
                    }
                }
                // The source is deleted before the rename; a delete that returns false stops this
                // file with an error, and the output is left under its temporary name.
                if (prefs.getProperty("delete_original", "true").equals("true")) {
                    if (!c.delete(vrl.getPath())) {
                        throw new Exception("delete original failed! " + vrl.safe());
                    }
                }

                if (!vrl2.getProtocol().equalsIgnoreCase("S3")) {
                    // The final path is the temporary path with .encrypting.pgp replaced by .pgp;
                    // the last argument to rename is passed as true.
                    if (!cOut.rename(vrl2.getPath(), Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"), true)) {
                        // rename failed, so copy the temp file to the final name and delete the temp file
                        try {
                            // The fallback streams the whole temporary file to the final name and
                            // removes the temporary file only after the copy returns.
                            Common.streamCopier(cOut.download(vrl2.getPath(), 0, -1, true), cOut.upload(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"), 0, true, true), false, true, true);
                            cOut.delete(vrl2.getPath());
                        } catch (Exception e) {
                            msg(e);
                            msg("Fail rename from:" + vrl2.getPath());
                            msg("Fail rename to:" + Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"));
                            throw new Exception("rename from temp encrypting name failed! " + Common.last(item.getProperty("url")) + ".encrypting.pgp");
                        }
                    }
                }


                // The item now describes the encrypted output: report.txt at its source URL
                // becomes report.txt.pgp in the same folder, and name follows the_file_name.
                item.put("url", Common.replace_str(vrl2.toString(), ".encrypting.pgp", ".pgp"));
                item.put("the_file_name", item.getProperty("the_file_name") + ".pgp");
                item.put("name", item.getProperty("the_file_name"));
                // The digest of the whole output file, trailer included.
                String md5_hash = String.format("%032x", new java.math.BigInteger(1, md5.digest()));
                item.put("the_file_md5", md5_hash);
                item.put("md5", md5_hash);
                try {
                    // The size is read back from the finished file; if that fails, the error is
                    // only logged and the item keeps its old size.
                    item.put("size", cOut.stat(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp")).getProperty("size"));
                } catch (Exception e) {
                    msg(e);
                }
                // The configured SSH key passphrase from the source client goes with the rewritten
                // item.
                copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
                // With process_first on, the output is put at the front of newItems, ahead of any
                // items that were passed through earlier.
                if (prefs.getProperty("process_first", "false").equals("true")) {
                    this.newItems.insertElementAt(item, 0);
                }
                else {
                    this.newItems.addElement(item);
                }
                addStat(item, true);
            } catch (Exception e) {
                // The failed file is not added to newItems; the loop moves on, and only the last
                // failure is rethrown after the loop ends.
                e2 = e;
                msg(e);
                // An error that mentions key size gets extra log lines about the Java cryptography
                // strength limit, because that limit causes this error.
                if (("" + e).indexOf("key size") >= 0) {
                    msg("WARNING: Max encryption strength is 128bit.");
                    msg("Strong cryptography extensions are not installed.  Some SSH clients may fail to connect as they expect AES256 to be available.");
                    msg("The files must be downloaded manually and installed in your Java lib/security folder.");
                    msg("Find from Google: https://www.google.com/search?q=java+jce+policy");
                    msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
                    msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
                    msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
                    msg("Windows install location: C:\\Program Files\\Java\\jre6\\lib\\security\\");
                }
            } finally {
                this.cache_client(vrl, c);
                this.cache_client(vrl2, cOut);
            }
            Start.checkStatus(tracker, this);
        }
        // A single failure fails the whole step, but only after every file has been tried.
        if (e2 != null) {
            throw e2;
        }
        return true;
    }

    /**
     * Decrypts each non-directory file with a password, a private key file or the server keystore,
     * optionally checking the signature, and names the output after the name embedded in the file
     * or a configured template. It returns false for an empty list and rethrows the last failure
     * after trying every file.
     */
    public boolean decrypt(Vector files) throws Exception {
        Exception e2 = null;
        Start.checkStatus(tracker, this);
        if (files.isEmpty()) {
            return false;
        }

        PGPLib pgp = new PGPLib();
        msg("PGPLib:" + pgp.getAsciiVersionHeader());
        pgp.setUseExpiredKeys(true);
        String private_pass = com.crushftp.client.Common.encryptDecrypt(prefs.getProperty("key_password", ""), false);
        private_pass = replace_vars_line(private_pass, (Properties) files.get(0), info);
        ByteArrayOutputStream baos_public_key = null;
        Object baos_private_key = null;
        // Here key_path names the private key, while public_key_path is loaded only when
        // signatures are checked.
        if (!prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")) {
            String private_path = replace_vars_path(prefs.getProperty("key_path"), (Properties) files.get(0), info);
            if (private_path.toLowerCase().startsWith("pgp:/")) {
                private_pass = "crushftp";
            }
            // load_key may return the whole server KeyStore instead of a key buffer, so the
            // branches below check the type before they cast.
            baos_private_key = load_key(private_path, true);
            if (prefs.getProperty("verify", "false").equals("true")) {
                baos_public_key = (ByteArrayOutputStream) load_key(replace_vars_path(prefs.getProperty("public_key_path"), (Properties) files.get(0), info), false);
            }
        }

        for (int xx = 0; xx < files.size(); xx++) {
            Start.checkStatus(tracker, this);

            Properties item = (Properties) files.elementAt(xx);
            lastItem = item;
            if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
                newItems.addElement(item);
                continue;
            }

            VRL vrl = new VRL(item.getProperty("url"));
            VRL vrl2 = null;
            // S3 output is written directly under its final name, using the decrypt_file_name
            // template when it is set; other protocols use name.decrypting until the rename.
            if (new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("S3")) {// S3 is written directly under the final name
                String temp_name = item.getProperty("the_file_name");
                if (!prefs.getProperty("decrypt_file_name", "{name}").trim().equals("{name}")) {
                    temp_name = replace_vars_path(prefs.getProperty("decrypt_file_name", "{name}").trim(), item, info);
                }
                vrl2 = new VRL(com.crushftp.client.Common.all_but_last(item.getProperty("url")) + temp_name);
            }
            else {
                vrl2 = new VRL(com.crushftp.client.Common.all_but_last(item.getProperty("url")) + item.getProperty("the_file_name") + ".decrypting");
            }
            msg("PGP decrypt src:" + vrl.safe() + " dest:" + vrl2.safe());

            GenericClient c = null;
            c = getClient(vrl, prefs, item);

            GenericClient cOut = getClient(vrl2, prefs, item);
            msg("Decrypting " + vrl.safe());
            Start.checkStatus(tracker, this);

            try {
                String realName = null;
                // The download and the upload are both opened before decryption starts; the
                // finally block below closes each of them.
                InputStream c_in = c.download(vrl.getPath(), 0, -1, true);
                OutputStream c_out = cOut.upload(vrl2.getPath(), 0, true, true);
                boolean verified = true;
                try {
                    // Only the plain decrypt calls return the embedded file name; the verify calls
                    // set verified instead and leave realName null, so the name rules below derive
                    // the name in that case.
                    if (prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")) {
                        realName = pgp.decryptStreamPBE(
                                c_in,
                                private_pass,
                                c_out);
                    }
                    else if (prefs.getProperty("verify", "false").equals("true") && baos_private_key instanceof KeyStore) {
                        // With the keystore, the key that checks the signature comes from the same
                        // store, so no separate public key is read.
                        verified = pgp.decryptAndVerifyStream(
                                c_in,
                                (KeyStore) baos_private_key,
                                private_pass,
                                c_out);
                    }
                    else if (prefs.getProperty("verify", "false").equals("true")) {
                        verified = pgp.decryptAndVerifyStream(
                                c_in,
                                new ByteArrayInputStream(((ByteArrayOutputStream) baos_private_key).toByteArray()),
                                private_pass,
                                new ByteArrayInputStream(baos_public_key.toByteArray()),
                                c_out);
                    }
                    else if (baos_private_key instanceof KeyStore) {
                        realName = pgp.decryptStream(
                                c_in,
                                (KeyStore) baos_private_key,
                                private_pass,
                                c_out);
                    }
                    else {
                        realName = pgp.decryptStream(
                                c_in,
                                new ByteArrayInputStream(((ByteArrayOutputStream) baos_private_key).toByteArray()),
                                private_pass,
                                c_out);
                    }
                    // A false result from a verify call fails this file; the catch below then
                    // deletes the partial output.
                    if (!verified) {
                        throw new Exception("Verification failed while decrypting!");
                    }

                    // A decrypt_file_name template that differs from {name} overrides the name
                    // embedded in the encrypted file.
                    if (!prefs.getProperty("decrypt_file_name", "{name}").trim().equals("{name}")) {
                        realName = replace_vars_path(prefs.getProperty("decrypt_file_name", "{name}").trim(), item, info);
                    }
                    // The name rules run in order: colons and slashes become underscores, the
                    // placeholder names filename and pgp are dropped, and then fallbacks apply.
                    if (realName != null) {
                        realName = Common.last(Common.dots(realName));
                    }
                    if (realName != null && (realName.indexOf(":") >= 0 || realName.indexOf("/") >= 0)) {
                        realName = realName.replace(':', '_').replace('/', '_');
                    }
                    if (realName != null && realName.equalsIgnoreCase("filename")) {
                        realName = null;
                    }
                    if (realName != null && realName.equalsIgnoreCase("pgp")) {
                        realName = null;
                    }
                    if (realName != null && (realName.indexOf("/") >= 0 || realName.indexOf("\\") >= 0)) {
                        realName = Common.last(realName);
                    }
                    // With no usable name, the last four characters are removed from a source name
                    // ending in .pgp or .gpg, in any case: data.GPG gives data, and report.txt.pgp
                    // gives report.txt.
                    if ((realName == null || realName.equals("")) && (vrl.toString().toUpperCase().endsWith(".PGP") || vrl.toString().toUpperCase().endsWith(".GPG"))) {
                        realName = Common.last(vrl.getName().substring(0, vrl.getName().length() - 4));
                    }
                    // The last fallback is the source name itself, so realName is never null or
                    // empty beyond this point.
                    if (realName == null || realName.equals("")) {
                        realName = Common.last(vrl.getName());
                    }
                } catch (Exception e) {
                    // delete the partial output file so later runs start clean
                    if (c_out != null) {
                        // A failed decrypt or verification removes the partial output and
                        // rethrows, so the outer catch records the failure.
                        c_out.close();
                        c_out = null;
                        try {
                            if (cOut != null && cOut.stat(vrl2.getPath()) != null) {
                                cOut.delete(vrl2.getPath());
                            }
                        } catch (Exception ed) {
                            msg(ed);
                        }
                    }
                    throw e;
                } finally {
                    if (c_in != null) {
                        c_in.close();
                    }
                    if (c_out != null) {
                        c_out.close();
                    }
                } //finally

                // Even with delete_original off, the source is removed when its name already
                // equals the decrypted name, ignoring case; the result of the delete is not
                // checked here.
                if (prefs.getProperty("delete_original", "true").equals("true") || item.getProperty("name", "no_name").equalsIgnoreCase(realName)) {
                    c.delete(vrl.getPath());
                }

                // The final path sits in the source folder under realName.
                VRL vrl3 = new VRL(com.crushftp.client.Common.all_but_last(item.getProperty("url")) + realName);

                // On S3 the output already has its final URL, so vrl2 is used as the result and no
                // rename is done.
                if (vrl2.getProtocol().equalsIgnoreCase("S3")) {// S3 output already has its final name
                    vrl3 = vrl2;
                }
                else if (!cOut.rename(vrl2.getPath(), vrl3.getPath(), true)) {
                    // rename failed, so copy the temp file to the final name and delete the temp
                    // file, as encrypt does
                    try {
                        // If the rename fails, the temporary file is streamed to the final path
                        // and then deleted, just as in encrypt.
                        Common.streamCopier(cOut.download(vrl2.getPath(), 0, -1, true), cOut.upload(vrl3.getPath(), 0, true, true), false, true, true);
                        cOut.delete(vrl2.getPath());
                    } catch (Exception e) {
                        msg(e);
                        throw new Exception("rename from temp decrypting name failed! " + vrl2.getName() + " to " + realName);
                    }
                }

                // The item now points at the decrypted file, and the protocol is rewritten too,
                // because the rest of the pipeline reads it from the item.
                item.put("url", vrl3.toString());
                item.put("protocol", vrl3.getProtocol());
                item.put("the_file_name", realName);
                item.put("name", realName);
                // The hash comes from the output client's most recent transfer, which is the
                // decrypted upload unless the rename fallback ran a copy after it.
                item.put("the_file_md5", cOut.getLastMd5());
                item.put("md5", cOut.getLastMd5());
                try {
                    item.put("size", cOut.stat(vrl3.getPath()).getProperty("size"));
                } catch (Exception e) {
                    msg(e);
                }
                copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
                if (prefs.getProperty("process_first", "false").equals("true")) {
                    this.newItems.insertElementAt(item, 0);
                }
                else {
                    this.newItems.addElement(item);
                }
                addStat(item, true);
            } catch (Exception e) {
                // An asymmetric cipher setup error gets the same guidance about the Java
                // cryptography strength limit as in encrypt.
                if (("" + e).toLowerCase().indexOf("error setting asymmetric cipher") >= 0) {
                    msg("WARNING: Max encryption strength is 128bit.");
                    msg("Strong cryptography extensions are not installed.  Decryption won't work with this key as a result.");
                    msg("The files must be downloaded manually and installed in your Java lib/security folder.");
                    msg("Find from Google: https://www.google.com/search?q=java+jce+policy");
                    msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
                    msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
                    msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
                    msg("Windows install location: C:\\Program Files\\Java\\jre7\\lib\\security\\");
                }
                // The error is kept and the loop goes on, so the remaining files are still
                // decrypted before the last error is thrown.
                e2 = e;
                msg(e);
            }//catch
            finally {
                this.cache_client(vrl, c);
                this.cache_client(vrl2, cOut);
            }

            Start.checkStatus(tracker, this);
        }

        if (e2 != null) {
            throw e2;
        }

        return true;
    }//decrypt()


    /**
     * Returns either a ByteArrayOutputStream holding key text or, for a keystore-wide reference,
     * the KeyStore itself, so callers must check or rely on the type of the result. The
     * private_key flag matters only for keystore lookups by user ID.
     */
    private Object load_key(String keyLocation, boolean private_key) throws Exception {
        msg("Loading key:" + keyLocation);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (keyLocation != null && keyLocation.toUpperCase().startsWith("PGP://")) {// PGP://userid
            KeyStore pgpk = (KeyStore) task_bridge.getClass().getDeclaredMethod("getPGPKeystore", new Class[]{}).invoke(task_bridge, new Object[]{});
            keyLocation = VRL.vrlDecode(keyLocation.substring("PGP://".length()).trim());
            if (keyLocation.endsWith("/")) {
                keyLocation = keyLocation.substring(0, keyLocation.length() - 1);
            }
            if (keyLocation.equalsIgnoreCase("KEYSTORE") || keyLocation.equalsIgnoreCase("AUTO") || keyLocation.equalsIgnoreCase("")) {
                return pgpk;
            }
            else {
                KeyPairInformation[] pki = pgpk.listKeys();
                boolean found_key = false;
                for (int x = 0; x < pki.length && !found_key; x++) {
                    // A key matches by its user ID, ignoring case, or exactly by user ID plus $$$
                    // plus the key ID in hex; the second form tells apart keys that share a user
                    // ID. The loop stops at the first match.
                    if (pki[x].getUserID().equalsIgnoreCase(keyLocation) || (pki[x].getUserID() + "$$$" + pki[x].getKeyIDHex()).equals(keyLocation)) {
                        found_key = true;
                        if (private_key) {
                            // The armored key text is stored as UTF-8 bytes, which is the form the
                            // encrypt and decrypt calls read back from the buffer.
                            baos.write(pki[x].getPrivateKeyAsString().getBytes("UTF8"));
                        }
                        else {
                            baos.write(pki[x].getPublicKeyAsString().getBytes("UTF8"));
                        }
                    }
                }
                if (!found_key) {
                    // A missing user ID is an error instead of an empty buffer, so encrypt or
                    // decrypt never runs with no key.
                    throw new Exception(keyLocation + " not found in keystore!");
                }
                return baos;
            }
        }

        // Any other location is read as a URL; the settings in that URL are copied over only when
        // Common.V() returns 10 or more and the URL carries at least one setting.
        VRL vrl = new VRL(keyLocation);
        Properties settings = new Properties();
        if (Common.V() >= 10 && vrl.getConfig() != null && vrl.getConfig().size() > 0) {
            settings.putAll(vrl.getConfig());
        }
        GenericClient cKey = getClient(vrl, settings, new Properties());
        // The whole key file is copied into memory, and the client is then returned to the cache.
        Common.streamCopier(null, null, cKey.download(vrl.getPath(), 0, -1, true), baos, false, true, true);

        this.cache_client(vrl, cKey);

        return baos;
    }


    /**
     * Reads details of PGP key files on the local disk and stores each one on its item as a
     * pgp_-prefixed property, forwarding the item. It returns true, or rethrows the last failure
     * after trying every item.
     */
    public boolean get_key_params(Vector files) throws Exception {
        Exception e2 = null;
        Start.checkStatus(tracker, this);

        for (int x = 0; x < files.size(); x++) {
            Start.checkStatus(tracker, this);

            try {
                Properties item = (Properties) files.elementAt(x);
                lastItem = item;
                VRL vrl = new VRL(item.getProperty("url"));

                // Only items with the file protocol are read, since the key details come from a
                // local path.
                if (vrl.getProtocol().equalsIgnoreCase("file")) {
                    String key_path = vrl.getPath();

                    String infos = Common.getPgpKeyInfo(key_path);
                    // The info text is split into semicolon-separated key=value parts:
                    // algorithm=RSA;bits=2048 gives pgp_algorithm=RSA and pgp_bits=2048, and text
                    // with no semicolon adds nothing.
                    if ( infos.contains(";") ) {
                    	String[] pgp_info = infos.split(";");
                    	for (int xx=0;xx<pgp_info.length;xx++) {
                    		if ( pgp_info[xx].trim().contains("=") ) {
                    			// Only the first two parts of each split are kept, so for a=b=c
                    			// the value is b; parts with no value after = are skipped.
                    			String[] pair = pgp_info[xx].trim().split("=");
                    			if ( pair.length>1 ) {
                    				String key = pair[0].trim();
                    				String value = pair[1].trim();
                    				if ( value.endsWith(";")) {
                    					value = value.substring(0, value.length()-1);
                    				}
                    				item.put("pgp_" + key, value);
                    			}
                    		}
                    	}
                    }
                    this.newItems.addElement(item);
                }
            } catch (Exception e) {
                // The item is passed on unread, and the step fails once every item is tried.
                e2 = e;
                msg(e);
                // The failed item is taken from the list again here, because the item variable
                // only exists inside the try block.
                this.newItems.addElement(files.elementAt(x));
            }
        }
        // As in encrypt and decrypt, one failure fails the step after every item has been handled.
        if (e2 != null) {
            throw e2;
        }
        return true;
    }
}
