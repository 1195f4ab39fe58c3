// Stand-in for the host's Glacier client: a vault is the folder <vault_root>/<vault>/, its inventory job lists it, and archives are mirrored as records under crushftp.glacier_root.
package com.crushftp.client;

import java.io.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GlacierClient extends GenericClient {
	FileClient fs = new FileClient("file:///", "", null);

	public GlacierClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "glacier");
	}

	// the local mirror of the vaults, where the task writes its records
	static File local(String path) {
		return new File(System.getProperty("crushftp.glacier_root", "./glacier/"), path);
	}

	// the record of an archive: a Properties file with path, archiveId and size
	public static void writeFs(String root, String vault, Object o, String path, Properties p) throws Exception {
		File f = new File(root, vault + "/" + path);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	// a mirrored entry; a file reports the size of its archive
	public Properties stat(String path) throws Exception {
		Properties p = fs.stat(local(path).getPath());
		if (p == null)
			return null;
		if (p.getProperty("type").equals("FILE")) {
			Properties r = new Properties();
			try (InputStream in = new FileInputStream(local(path))) {
				r.load(in);
			}
			p.put("size", r.getProperty("size"));
			p.put("archiveId", r.getProperty("archiveId"));
		}
		p.put("url", Common.getBaseUrl(url) + Common.url_encode(path.substring(1)));
		p.put("path", path);
		p.put("root_dir", Common.all_but_last(path));
		return p;
	}

	public Vector list(String path, Vector v) throws Exception {
		String[] names = local(path).list();
		for (int x = 0; names != null && x < names.length; x++)
			v.addElement(stat(path + (path.endsWith("/") ? "" : "/") + names[x]));
		return v;
	}

	public boolean makedirs(String path) throws Exception {
		return fs.makedirs(local(path).getPath());
	}

	public boolean mdtm(String path, long modified) throws Exception {
		return fs.mdtm(local(path).getPath(), modified);
	}

	// the first folder of the url's path
	public String getVaultName() throws Exception {
		return new VRL(url).getPath().split("/")[1];
	}

	File jobFile(String job_id) throws Exception {
		return new File(getConfig("vault_root", "./glacier_vaults/"), ".jobs/" + job_id + ".json");
	}

	// lists the vault folder into the inventory JSON kept under the job id; folders are archives ending in "/"
	public String createGetInventoryJob() throws Exception {
		Path vault = Paths.get(getConfig("vault_root", "./glacier_vaults/"), getVaultName());
		if (!Files.isDirectory(vault))
			throw new Exception("ResourceNotFoundException: Vault not found: " + getVaultName());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray list = new JSONArray();
		try (java.util.stream.Stream<Path> s = Files.walk(vault)) {
			Iterator<Path> it = s.skip(1).sorted().iterator();
			while (it.hasNext()) {
				File f = it.next().toFile();
				String rel = vault.relativize(f.toPath()).toString() + (f.isDirectory() ? "/" : "");
				JSONObject a = new JSONObject();
				a.put("ArchiveId", "" + UUID.nameUUIDFromBytes(rel.getBytes("UTF8")));
				a.put("ArchiveDescription", "<m><v>1</v><p>" + Base64.encodeBytes(rel.getBytes("UTF8")) + "</p></m>");
				a.put("CreationDate", sdf.format(new Date(f.lastModified())));
				a.put("Size", f.isDirectory() ? 0 : f.length());
				list.add(a);
			}
		}
		JSONObject inventory = new JSONObject();
		inventory.put("InventoryDate", sdf.format(new Date()));
		inventory.put("ArchiveList", list);
		String job_id = "" + UUID.randomUUID();
		jobFile(job_id).getParentFile().mkdirs();
		Files.writeString(jobFile(job_id).toPath(), inventory.toJSONString());
		return job_id;
	}

	// the inventory is written when the job is made, so a known job has succeeded
	public String getJobStatus(String job_id) throws Exception {
		if (!jobFile(job_id).exists())
			throw new Exception("ResourceNotFoundException: Job not found: " + job_id);
		return "Succeeded";
	}

	public String downloadInventory(String job_id) throws Exception {
		return Files.readString(jobFile(job_id).toPath());
	}
}
