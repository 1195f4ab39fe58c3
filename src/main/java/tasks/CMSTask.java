/*
 * Wraps or unwraps files in CMS enveloped data, using a certificate and private key from a single
 * keystore. run loads the keystore named by the cms_key_storage pref and splits the incoming items
 * into those matching sourceFilter and those passed straight through to newItems. It then hands
 * the matches to encrypt or decrypt, depending on cms_encryption_method. Both methods open a
 * source client and a destination client for each item and stream the content through Bouncy
 * Castle into a temporary name in the same folder. They then rename that file into place and
 * rewrite the item's url, name, md5 and size before queuing it. Per-item errors are held and
 * rethrown after the loop, so the remaining items are still processed.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;

public class CMSTask extends Task {
	

	public CMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs synchronously on the calling thread; the returned Task is always null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			Vector foundFiles = new Vector();

			int processed = 0;
			String keystoreFormat = "JKS";

			Properties replace_var_item = new Properties();
			// Only the first item, or with no items a fixed set of url, name and path values,
			// feeds variable substitution in the keystore path. A keystore path built from
			// per-file variables therefore resolves against item 0 for every file.
			if(items.size() == 0) {
				replace_var_item.put("url", "virtual://nothing");
				replace_var_item.put("name", "fake empty name");
				replace_var_item.put("the_file_name", "fake empty name");
				replace_var_item.put("the_file_path", "/nothing/");
			} else {
				replace_var_item = (Properties) items.elementAt(0);
			}
			
			// The pref may be written as a URL; VRL reduces it to a path because the keystore is
			// opened with FileInputStream.
			String key_store_path = new VRL(replace_vars_path(prefs.getProperty("cms_key_storage", ""), replace_var_item, info)).getPath();
			// The format is picked from the file name: any name containing .pfx or .p12 in any
			// case loads as PKCS12. For example, keys.P12 and keys.p12.bak give PKCS12, and
			// keys.jks stays JKS.
			if(new File_S(key_store_path).getName().toUpperCase().indexOf(".PFX") >= 0 || new File_S(key_store_path).getName().toUpperCase().indexOf(".P12") >= 0) {
				keystoreFormat = "PKCS12";
			}
			KeyStore key_store = KeyStore.getInstance(keystoreFormat);

			FileInputStream key_store_in = new FileInputStream(new File_S(key_store_path));
			try {
				// The stored password goes through Common.encryptDecrypt(..., false) before use.
				// The stream is closed in finally even when loading fails.
				key_store.load(key_store_in, Common.encryptDecrypt(prefs.getProperty("cms_key_storage_password", ""), false).toCharArray());
			} finally {
				key_store_in.close();
			}
			
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");

				// An item is selected when its decoded url matches the decoded sourceFilter. With
				// process_first set to true, only the first match is taken: three matching items
				// give one in foundFiles and two passed on unchanged.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)
						&& (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					processed++;
					Start.checkStatus(tracker, this);
					foundFiles.addElement(item);
				} else {
					newItems.addElement(item);
				}
			}

			msg("CMS filtering has " + foundFiles.size() + " items.");

			if (foundFiles.size() < 0) {
			} else {
				Start.checkStatus(tracker, this);
				// Any value other than encrypt, compared case-insensitively, takes the decryption
				// path.
				if(this.prefs.getProperty("cms_encryption_method", "encrypt").equalsIgnoreCase("encrypt")) {
					encrypt(foundFiles, key_store);
				} else {
					decrypt(foundFiles, key_store);
				}
			}
		} catch (Exception e) {
			// The error is stored on the task, and the last item touched is added to newItems if
			// absent so it stays in the flow.
			this.error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if(lastItem != null && this.newItems.indexOf(lastItem) < 0)
				this.newItems.addElement(lastItem);
		}
	}


	/**
	 * Envelopes each file for the certificate under cms_cert_alias, with AES-256-CBC content
	 * encryption. Returns true, or throws the last per-item exception once every item has been
	 * tried.
	 */
	public boolean encrypt(Vector files, KeyStore key_store) throws Exception {
		Exception e2 = null;

		// Looked up once and shared by every file in the loop.
		X509Certificate cert = (X509Certificate) key_store.getCertificate(prefs.getProperty("cms_cert_alias", ""));
		Start.checkStatus(tracker, this);
		for (int xx = 0; xx < files.size(); xx++) {
			Start.checkStatus(tracker, this);
			Properties item = (Properties) files.elementAt(xx);
			lastItem = item;
			
			VRL vrl = new VRL(item.getProperty("url"));
			// For example, report.pdf is written as report.pdf.cmsencrypting.cms in the same
			// folder, so the final name appears only after the upload completes.
			String tempName = item.getProperty("the_file_name") + ".cmsencrypting";
			VRL vrl2 = new VRL(Common.all_but_last(item.getProperty("url")) + tempName + ".cms");

			msg("CMS encrypt src:" + vrl.safe() + " dest:" + vrl2.safe());
			// S3 clients receive the parent folder as the third login argument; other clients
			// receive the string CMSTask.
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			try {
				setClientConfig(prefs, c, vrl);
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				c.setupConfig(tempPrefs, item);
				if(c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "CMSTask");

				// A second connection does the writing, because the download stream stays open
				// while the encrypted output is uploaded.
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					tempPrefs = GenericClient.copyConnectionItems(item);
					cOut.setupConfig(tempPrefs, null);
					if(cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "CMSTask");

					// The type comes from the_file_type, then type, then FILE. Directories are
					// passed through unchanged, and only files are encrypted.
					if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
						newItems.addElement(item);
					} else {
						msg("CMS Encrypting " + vrl.safe());
						Start.checkStatus(tracker, this);

						try {
							CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();

							// A single key-transport recipient: the content key is wrapped with
							// this certificate's public key, so opening it needs the matching
							// private key.
							gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
			
							// Create OutputEncryptor for encrypting content
							OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
											.setProvider("BC").build();
			
							// The upload stream must exist before gen.open, which writes the CMS
							// structure into it around the encrypted content.
							OutputStream c_out = cOut.upload(vrl2.getPath(), 0, true, true);
							OutputStream encryptingStream = gen.open(c_out, encryptor);

							InputStream c_in = c.download(vrl.getPath(), 0, -1, true);
							Common.streamCopier(null, null, c_in, encryptingStream, false, true, true);
							c_out.close();
							// The source is deleted only when cms_delete_original is absent or
							// exactly true.
							if(prefs.getProperty("cms_delete_original", "true").equals("true"))
								c.delete(vrl.getPath());
							// Removes the temporary marker, so report.pdf.cmsencrypting.cms
							// becomes report.pdf.cms.
							cOut.rename(vrl2.getPath(), Common.replace_str(vrl2.getPath(), ".cmsencrypting.cms", ".cms"), false);

							// The item now describes the encrypted file for later tasks; name is
							// copied from the already updated the_file_name.
							item.put("url",  Common.replace_str(vrl2.toString(), ".cmsencrypting.cms", ".cms"));
							item.put("the_file_name", item.getProperty("the_file_name")+".cms");
							item.put("name", item.getProperty("the_file_name"));
							item.put("the_file_md5", cOut.getLastMd5());
							item.put("md5", cOut.getLastMd5());
							try {
								// A failed stat is only logged, and the item keeps its previous
								// size rather than failing.
								item.put("size", cOut.stat(Common.replace_str(vrl2.getPath(), ".cmsencrypting.cms", ".cms")).getProperty("size"));
							} catch (Exception e) {
								msg(e);
							}
							// With process_first true, the processed item goes to the front of
							// newItems, ahead of the items passed through unfiltered.
							if (prefs.getProperty("process_first", "false").equals("true")) {
								newItems.insertElementAt(item, 0);
							} else {
								newItems.addElement(item);
							}
							addStat(item, true);
						} catch (Exception e) {
							// The exception is held so the loop continues with the next file; only
							// the last one held is rethrown.
							e2 = e;
							msg(e);
							// the failed item goes on with the others
							if (newItems.indexOf(item) < 0)
								newItems.addElement(item);
						}
					}
					Start.checkStatus(tracker, this);
				} finally {
					// The destination client logs out before the source client, for directories as
					// well as files.
					cOut.logout();
				}
			} finally {
				c.logout();
			}
		}

		// Rethrowing lets run's catch record the error on the task.
		if (e2 != null)
			throw e2;
		return true;
	}
	
	/**
	 * Reverses encrypt: it opens each envelope with the private key under cms_cert_alias, streams
	 * the plaintext to a temporary file and renames it. Returns true, or throws the last per-item
	 * exception after all items.
	 */
	public boolean decrypt(Vector files, KeyStore key_store) throws Exception {
		Exception e2 = null;
	
		// The key password (cms_private_key_pass) is separate from the keystore password used in
		// run; both pass through Common.encryptDecrypt.
		PrivateKey private_key = (PrivateKey) key_store.getKey(prefs.getProperty("cms_cert_alias", ""), Common.encryptDecrypt(prefs.getProperty("cms_private_key_pass", ""), false).toCharArray());

		for (int xx = 0; xx < files.size(); xx++) {
			Start.checkStatus(tracker, this);
			Properties item = (Properties) files.elementAt(xx);
			lastItem = item;
			
			VRL vrl = new VRL(item.getProperty("url"));
			String tempName = item.getProperty("the_file_name") + ".cmsdecrypting";
			// No extension is added to the temporary name: report.pdf.cms decrypts first into
			// report.pdf.cms.cmsdecrypting.
			VRL vrl2 = new VRL(Common.all_but_last(item.getProperty("url")) + tempName);

			msg("CMS decrypt src:" + vrl.safe() + " dest:" + vrl2.safe());
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
			try {
				setClientConfig(prefs, c, vrl);
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				c.setupConfig(tempPrefs, item);
				if(c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "CMSTask");

				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					tempPrefs = GenericClient.copyConnectionItems(item);
					cOut.setupConfig(tempPrefs, null);
					if(cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "CMSTask");

					if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
						newItems.addElement(item);
					} else {
						msg("CMS Decrypting " + vrl.safe());
						Start.checkStatus(tracker, this);

						// Declared outside the try so the catch can close both streams after a
						// failure.
						InputStream c_in = null;
						OutputStream c_out = null;
						try {
							String realName = null;
							InputStream decryption_input_stream = null;

							replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), item, info);

							c_in = c.download(vrl.getPath(), 0, -1, true);
							c_out = cOut.upload(vrl2.getPath(), 0, true, true);
							// The parser reads the envelope from the download stream as it goes,
							// so content is decrypted while streaming rather than loaded whole.
							CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(c_in);

							// The private key is tried against the envelope's first recipient
							// entry.
							RecipientInformation recInfo = getSingleRecipient(parser);
							Recipient recipient = new JceKeyTransEnvelopedRecipient(private_key);
							decryption_input_stream = recInfo.getContentStream(recipient).getContentStream();

							if (realName != null && (realName.indexOf(":") >= 0 || realName.indexOf("/") >= 0))
								realName = realName.replace(':', '_').replace('/', '_');
							if (realName != null && realName.equalsIgnoreCase("filename"))
								realName = null;
							if (realName != null && (realName.indexOf("/") >= 0 || realName.indexOf("\\") >= 0))
								realName = Common.last(realName);
							// The output name is taken from the source: report.pdf.cms loses its
							// last four characters and becomes report.pdf.
							if ((realName == null || realName.equals("")) && vrl.toString().toUpperCase().endsWith(".CMS"))
								realName = Common.last(vrl.getName().substring(0, vrl.getName().length() - 4));
							// A source without a .cms suffix keeps its own name; data.bin stays
							// data.bin.
							if (realName == null || realName.equals(""))
								realName = Common.last(vrl.getName());
							
							Common.streamCopier(null, null, decryption_input_stream, c_out, false, true, true);
							// The source is also deleted when the output name equals the item's
							// name. In that case the rename below targets the source's own path.
							if(prefs.getProperty("cms_delete_original", "true").equals("true") || item.getProperty("name", "no_name").equalsIgnoreCase(realName))
								c.delete(vrl.getPath());
							
							// The decrypted file stays in the source folder under the chosen name.
							VRL vrl3 = new VRL(Common.all_but_last(item.getProperty("url")) + realName);
							cOut.rename(vrl2.getPath(), vrl3.getPath(), false);

							item.put("url",  vrl3.toString());
							item.put("the_file_name", realName);
							item.put("name", realName);
							item.put("the_file_md5", cOut.getLastMd5());
							item.put("md5", cOut.getLastMd5());
							try {
								item.put("size", cOut.stat(vrl3.getPath()).getProperty("size"));
							} catch (Exception e) {
								msg(e);
							}
							if (prefs.getProperty("process_first", "false").equals("true")) {
								newItems.insertElementAt(item, 0);
							} else {
								newItems.addElement(item);
							}
							addStat(item, true);
						} catch (Exception e) {
							// Same handling as in encrypt. Both streams are also closed here,
							// since the success path leaves them to streamCopier.
							e2 = e;
							msg(e);
							// the failed item goes on with the others
							if (newItems.indexOf(item) < 0)
								newItems.addElement(item);
							if (c_in != null)
								c_in.close();
							if (c_out != null)
								c_out.close();
						}
					}
					Start.checkStatus(tracker, this);
				} finally {
					cOut.logout();
				}
			} finally {
				c.logout();
			}
		}

		if (e2 != null)
			throw e2;
		return true;
	}


	/**
	 * Returns the first RecipientInformation in the envelope and ignores any others; an envelope
	 * with no recipients throws a RuntimeException.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private RecipientInformation getSingleRecipient(CMSEnvelopedDataParser parser) {
		Collection recInfos = parser.getRecipientInfos().getRecipients();
		Iterator recipientIterator = recInfos.iterator();

		if (!recipientIterator.hasNext())
			throw new RuntimeException("Could not find recipient");

		return (RecipientInformation) recipientIterator.next();
	}

}
