/*
 * Tests the tasks that write, parse, run, archive, compress and preview files. Each test builds a
 * job with the JobRun helpers (task, job, graph, link) and runs it over files made in a fresh temp
 * folder. It then asserts the tracker status, the log text, the items each step hands on (out) and
 * the files written to disk. names and cols turn item lists into one string so a single
 * assertEquals can check order and values together. Tests that set Common.System2 keys remove them
 * in finally, so one test's setting does not reach the next.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;
import static tasks.JobRun.*;

import com.crushftp.client.Common;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentJobsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		// Each test passes its own fresh @TempDir to home before any job runs; preview later
		// expects its output under this folder.
		home(dir);
	}

	String read(String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	String names(Vector items) {
		// Builds a comma-terminated list in item order, for example "a.txt,b.txt,". An item with
		// no name adds "null,".
		String s = "";
		for (Object o : items)
			s += ((Properties) o).getProperty("name") + ",";
		return s;
	}

	String cols(Vector v, int x, String... keys) {
		// Reads the given keys from the item at index x and ends each value with "|". For example,
		// keys "0","1","2" on the row 1,"a,b",c give "1|a,b|c|".
		String s = "";
		for (String k : keys)
			s += ((Properties) v.elementAt(x)).getProperty(k) + "|";
		return s;
	}

	Vector two() throws Exception {
		// Gives two three-byte files, a.txt ("one") and b.txt ("two"). Several tests rely on these
		// sizes and contents.
		return files(new File(dir, "in"), "a.txt", "one", "b.txt", "two");
	}

	@Test
	void writeFile() throws Exception {
		// The text inside <LINE>…</LINE> repeats once per item. addFileAfter appends the written
		// file to the items handed on, which gives a.txt,b.txt,list.txt.
		Properties tracker = run(job("w", task("WriteFile", "w", "filePath", dir + "/out/list.txt", "fileContents", "[<LINE>{name};</LINE>]", "addFileAfter", "true")), two());
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("[a.txt;b.txt;]", read("out/list.txt"));
		assertEquals("a.txt,b.txt,list.txt,", names(out(tracker, "w")));
	}

	@Test
	void writeFileRules() throws Exception {
		Vector items = two();
		Files.createDirectories(new File(dir, "out").toPath());
		Files.writeString(new File(dir, "out/f.txt").toPath(), "[a.txt;b.txt;]");
		// an existing file keeps its text: find-and-replace between the first and last character, before / after content
		run(job("w", task("WriteFile", "w", "filePath", dir + "/out/f.txt", "fileContents", "ignored", "findText", "a.txt", "replaceText", "A", "beforeContent", "<<", "afterContent", ">>")), items);
		// Only the first "a.txt" inside the brackets becomes A. The wrapping << and >> show that
		// beforeContent and afterContent went around the kept text, and that fileContents was not
		// used.
		assertEquals("<<[A;b.txt;]>>", read("out/f.txt"));
		// per item, appending
		run(job("w", task("WriteFile", "w", "filePath", dir + "/out/f.txt", "loop_items", "true", "appender", "true", "afterContent", "+{name}")), items);
		// With appender and loop_items, each item appends its own "+{name}" to the end of the same
		// file, in item order.
		assertEquals("<<[A;b.txt;]>>+a.txt+b.txt", read("out/f.txt"));
		// per item, each to its own file, overwriting
		run(job("w", task("WriteFile", "w", "filePath", dir + "/out/f.txt", "overwrite", "true", "fileContents", "new")), items);
		// With overwrite, the earlier text is replaced in full.
		assertEquals("new", read("out/f.txt"));
		Properties tracker = run(job("w", task("WriteFile", "w", "filePath", dir + "/out/{name}.x", "loop_items", "true", "fileContents", "{name}:{size}", "addFileAfter", "true")), items);
		// {size} of b.txt is 3, the byte length of "two".
		assertEquals("b.txt:3", read("out/b.txt.x"));
		// The per-item files come first in the output, followed by the original items.
		assertEquals("a.txt.x,b.txt.x,a.txt,b.txt,", names(out(tracker, "w")));
	}

	@Test
	void fileParser() throws Exception {
		Vector items = files(new File(dir, "in"), "c.csv", "id,name,qty\n1,apple,3\n2,\"pear, green\",5\n3,fig\n");
		Properties t = task("FileParser", "p", "column_headers", "true", "column_override", "3:amount");
		// the licence gate fails the step before any item; its failure route gets the items and no null
		Properties c = task("Copy", "c", "destPath", dir + "/c/{name}");
		// The failure route goes to a Copy step. The file then found in c/ proves that the failed
		// step passed its items on.
		link(t, "failure", c);
		Properties tracker = run(graph("p", t, c), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("This feature is only for Enterprise licenses."));
		assertTrue(new File(dir, "c/c.csv").exists(), log(tracker));
		// Drops the failure route so that t can run again alone once the licence gate is open.
		t.remove("connections");
		// enterprise_level opens the licence gate for this block only; finally removes it.
		Common.System2.put("enterprise_level", "1");
		try {
			tracker = run(job("p", t), items);
			assertEquals("completed", tracker.getProperty("status"));
			Vector v = out(tracker, "p");
			assertEquals(4, v.size());
			Properties row = (Properties) v.elementAt(2);
			assertEquals("2|pear, green|5|2", row.getProperty("id") + "|" + row.getProperty("column_name") + "|" + row.getProperty("amount") + "|" + row.getProperty("row"));
			assertEquals("", ((Properties) v.elementAt(3)).getProperty("amount"));
			assertEquals("4", ((Properties) v.elementAt(0)).getProperty("result_count"));
		} finally {
			Common.System2.remove("enterprise_level");
		}
	}

	@Test
	void fileParserRules() throws Exception {
		Vector items = files(new File(dir, "in"), "f.txt", "AB1234\nCD5678\nEF9\n");
		Common.System2.put("enterprise_level", "1");
		try {
			// fixed width, max_count, and the last lines first with a negative max_count
			Vector v = out(run(job("p", task("FileParser", "p", "delimiter", "fixed", "column_override", "1:code:2,2:num:3", "max_count", "2")), items), "p");
			// Index 0 is followed by exactly two parsed lines, because max_count is 2.
			assertEquals(3, v.size());
			assertEquals("CD|567", ((Properties) v.elementAt(2)).getProperty("code") + "|" + ((Properties) v.elementAt(2)).getProperty("num"));
			v = out(run(job("p", task("FileParser", "p", "delimiter", "fixed", "column_override", "1:code:2,2:num:3", "max_count", "-2")), items), "p");
			// With -2 the last two lines are kept, the last one first: EF9 gives code EF and the
			// short num 9, then CD567.
			assertEquals("EF|9,CD|567", ((Properties) v.elementAt(1)).getProperty("code") + "|" + ((Properties) v.elementAt(1)).getProperty("num") + "," + ((Properties) v.elementAt(2)).getProperty("code") + "|" + ((Properties) v.elementAt(2)).getProperty("num"));
			// a text blob, and properties (the item's own keys win)
			v = out(run(job("p", task("FileParser", "p", "read_as_text_blob", "true")), items), "p");
			// As a text blob, the whole file, newlines included, lands in one file_contents key.
			assertEquals("AB1234\nCD5678\nEF9\n", ((Properties) v.elementAt(0)).getProperty("file_contents"));
			items = files(new File(dir, "in"), "p.properties", "color=red\nname=other\n");
			Properties item = (Properties) out(run(job("p", task("FileParser", "p", "read_as_properties", "true")), items), "p").elementAt(0);
			// color comes from the file, but name keeps the item's own p.properties instead of the
			// file's "other".
			assertEquals("red|p.properties", item.getProperty("color") + "|" + item.getProperty("name"));
			// a quoted field after a delimiter and a space keeps its inner delimiter; a pipe delimits as plain text
			v = out(run(job("p", task("FileParser", "p")), files(new File(dir, "in"), "q.csv", "1, \"a,b\", c\n")), "p");
			// With no headers the columns are keyed by position, "0", "1", "2". The spaces after
			// the delimiters are not kept: " c" comes back as c.
			assertEquals("1|a,b|c|", cols(v, 1, "0", "1", "2"));
			v = out(run(job("p", task("FileParser", "p", "delimiter", "|")), files(new File(dir, "in"), "b.txt", "x|yy|z\n")), "p");
			// If "|" were read as a regex it would split between every character. Read as plain
			// text, it gives x, yy and z.
			assertEquals("x|yy|z|", cols(v, 1, "0", "1", "2"));
			// the last lines with column headers: the first line names them, in a short file and past the 64 KiB tail
			items = files(new File(dir, "in"), "h.csv", "id,fruit\n1,fig\n2,kiwi\n", "big.csv", "id,fruit\n" + "0,filler\n".repeat(8000) + "9,plum\n");
			v = out(run(job("p", task("FileParser", "p", "column_headers", "true", "max_count", "-2")), items), "p");
			assertEquals(4, v.size());
			// Indexes 2 and 3 hold the last row of each file: 2,kiwi from the short file and
			// 9,plum from the big one.
			assertEquals("2|kiwi|9|plum|", cols(v, 2, "id", "fruit") + cols(v, 3, "id", "fruit"));
		} finally {
			Common.System2.remove("enterprise_level");
		}
	}

	@Test
	void execute() throws Exception {
		// The argument list is given ';'-separated here, as -c and the shell line.
		// environment_vars sets GREETING, and {path} makes the item's folder the working
		// directory.
		Properties tracker = run(job("x", task("Execute", "x", "command", "/bin/sh", "argument", "-c;echo $GREETING {name}", "environment_vars", "GREETING=hi", "workingDirectory", "{path}")), two());
		assertEquals("completed", tracker.getProperty("status"));
		Properties item = (Properties) out(tracker, "x").elementAt(1);
		// Index 1 is b.txt, so the shell prints "hi b.txt" and exits with 0.
		assertEquals("hi b.txt|0", item.getProperty("execute_log") + "|" + item.getProperty("error_code"));
	}

	@Test
	void executeRules() throws Exception {
		Vector items = two();
		// a failing command fails the step and stops there, unless ignore_error
		Properties tracker = run(job("x", task("Execute", "x", "command", "/bin/sh", "argument", "-c;exit 3", "workingDirectory", "{path}")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		// The first item records exit code 3, and the second has no error_code at all, which shows
		// the step stopped after the first failure.
		assertEquals("3", ((Properties) out(tracker, "x").elementAt(0)).getProperty("error_code"));
		assertNull(((Properties) out(tracker, "x").elementAt(1)).getProperty("error_code"));
		tracker = run(job("x", task("Execute", "x", "command", "/bin/sh", "argument", "-c;exit 3", "workingDirectory", "{path}", "ignore_error", "true")), items);
		assertEquals("completed", tracker.getProperty("status"));
		// no argument: the command gets none, the working folder is the item's folder
		tracker = run(job("x", task("Execute", "x", "command", "/bin/ls", "workingDirectory", "{path}", "process_first", "true")), items);
		assertEquals("completed", tracker.getProperty("status"));
		// The listing of the items' folder is stored with its lines joined by \r\n.
		assertEquals("a.txt\r\nb.txt", ((Properties) out(tracker, "x").elementAt(0)).getProperty("execute_log"));
	}

	Vector zipped(File f) throws Exception {
		// Lists each entry as "name=content" in the zip's own entry order, so one string
		// comparison checks names, contents and order.
		Vector v = new Vector();
		try (ZipFile z = new ZipFile(f)) {
			for (ZipEntry e : Collections.list(z.entries()))
				v.addElement(e.getName() + "=" + new String(z.getInputStream(e).readAllBytes()));
		}
		return v;
	}

	@Test
	void zipThenUnzip() throws Exception {
		Vector items = two();
		files(new File(dir, "in/sub"), "c.txt", "three");
		// c.txt lives in a subfolder, so the archive must keep the path relative to in/.
		items.addElement(item(new File(dir, "in/sub/c.txt")));
		// Only items matching *.zip are unpacked. unzip_in_folder puts them in a folder named
		// after the archive, un/all/.
		Properties unzip = task("Unzip", "u", "sourceFilter", "*.zip", "destPath", dir + "/un/", "unzip_in_folder", "true");
		Properties tracker = run(job("z", task("Zip", "z", "filePath", dir + "/out/all.zip", "internal_zip", "true"), unzip), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("[a.txt=one, b.txt=two, sub/c.txt=three]", "" + zipped(new File(dir, "out/all.zip")));
		// Zip passes its inputs on and then adds the archive as the last item.
		assertEquals("a.txt,b.txt,c.txt,all.zip,", names(out(tracker, "z")));
		assertEquals("three", read("un/all/sub/c.txt"));
		Properties c = (Properties) out(tracker, "u").elementAt(5);
		// The unpacked item's path is taken from inside the archive, /sub/c.txt, and its size is
		// 5, the length of "three".
		assertEquals("c.txt|5|/sub/c.txt", c.getProperty("name") + "|" + c.getProperty("size") + "|" + c.getProperty("path"));
	}

	@Test
	void archiveTypes() throws Exception {
		Vector items = two();
		// tar.gz, 7z, zip64, one archive per item
		run(job("z", task("Zip", "z", "filePath", dir + "/out/all.tar.gz", "internal_zip", "true")), items);
		try (TarArchiveInputStream tin = new TarArchiveInputStream(new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(new FileInputStream(new File(dir, "out/all.tar.gz")))))) {
			assertEquals("a.txt", tin.getNextEntry().getName());
			assertEquals("b.txt", tin.getNextEntry().getName());
		}
		run(job("z", task("Zip", "z", "filePath", dir + "/out/all.7z", "internal_zip", "true")), items);
		try (SevenZFile z = SevenZFile.builder().setFile(new File(dir, "out/all.7z")).get()) {
			assertEquals("a.txt", z.getNextEntry().getName());
			// Reads the first entry through getEntries and checks it holds a.txt's content.
			assertEquals("one", new String(z.getInputStream(z.getEntries().iterator().next()).readAllBytes()));
		}
		run(job("z", task("Zip", "z", "filePath", dir + "/out/64.zip", "internal_zip", "true", "zip64", "true")), items);
		assertEquals(2, zipped(new File(dir, "out/64.zip")).size());
		Properties tracker = run(job("z", task("Zip", "z", "filePath", dir + "/out/{name}.zip", "internal_zip", "true", "single_file_zip", "true")), items);
		// single_file_zip with {name} in the path makes one archive per item, so b.txt.zip holds
		// only b.txt.
		assertEquals("[b.txt=two]", "" + zipped(new File(dir, "out/b.txt.zip")));
		assertEquals("a.txt,b.txt,a.txt.zip,b.txt.zip,", names(out(tracker, "z")));
		// the system's zip, given a file:// url
		tracker = run(job("z", task("Zip", "z", "filePath", "file://" + dir + "/out/ext.zip", "external_zip", "true")), items);
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals(2, zipped(new File(dir, "out/ext.zip")).size());
		// the system's zip failing fails the step, and no archive is handed on
		tracker = run(job("z", task("Zip", "z", "filePath", "file://" + dir + "/none/ext.zip", "external_zip", "true")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertEquals("a.txt,b.txt,", names(out(tracker, "z")));
		// unpacking a tar.gz with the entry filter, into destPath itself
		tracker = run(job("u", task("Unzip", "u", "destPath", dir + "/un/", "unzip_in_folder", "false", "unzip_file_filter", "*b.txt")), vec(item(new File(dir, "out/all.tar.gz"))));
		assertEquals("completed", tracker.getProperty("status"));
		assertEquals("two", read("un/b.txt"));
		assertFalse(new File(dir, "un/a.txt").exists());
		// a broken archive is tried again, then fails the step
		Files.writeString(new File(dir, "out/bad.tar").toPath(), "not a tar at all".repeat(40));
		tracker = run(job("u", task("Unzip", "u", "destPath", dir + "/un/", "unzip_in_folder", "false", "retry", "1")), vec(item(new File(dir, "out/bad.tar"))));
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("Retrying (2)"), log(tracker));
		// a zip cut short in its second entry is unpacked again from the start; each entry is handed on once
		File cut = new File(dir, "out/cut.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(cut))) {
			z.putNextEntry(new ZipEntry("a.txt"));
			z.write("one".getBytes());
			z.putNextEntry(new ZipEntry("r.bin"));
			// The 100000 random bytes do not compress, so cutting the file to 50000 bytes ends it
			// inside r.bin's data.
			z.write(random(100000));
		}
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(cut.toPath()), 50000));
		tracker = run(job("u", task("Unzip", "u", "destPath", dir + "/un/", "unzip_in_folder", "false", "retry", "1")), vec(item(cut)));
		// After the retry starts from the beginning again, a.txt is still listed once, not twice.
		assertEquals("a.txt,r.bin,", names(out(tracker, "u")));
	}

	byte[] random(int n) {
		byte[] b = new byte[n];
		// The fixed seed 1 gives the same bytes on every run, so the cut points above hit the same
		// data each time.
		new Random(1).nextBytes(b);
		return b;
	}

	Vector vec(Properties item) {
		Vector v = new Vector();
		v.addElement(item);
		return v;
	}

	@Test
	void compressThenDecompress() throws Exception {
		// delete_original removes each source after it is compressed. Decompress names its output
		// {name}.txt, so b.txt.gz becomes back/b.txt.gz.txt.
		Properties tracker = run(job("c", task("Compress", "c", "filePath", dir + "/out/{name}.gz", "delete_original", "true"), task("Decompress", "d", "filePath", dir + "/back/{name}.txt")), two());
		assertEquals("completed", tracker.getProperty("status"));
		assertFalse(new File(dir, "in/a.txt").exists());
		assertEquals("b.txt.gz", ((Properties) out(tracker, "c").elementAt(1)).getProperty("name"));
		assertEquals("two", read("back/b.txt.gz.txt"));
		// the input client's lines (Download) are drained before the output client's (Upload)
		String log = log(tracker);
		assertTrue(log.contains("d:Decompressing file entry:") && log.indexOf("d:QualaLor7:Download") < log.indexOf("d:QualaLor7:Upload"), log);
	}

	@Test
	void compressionTypes() throws Exception {
		// by type (GZ: the decompressor detects it), and back
		for (String type : new String[] { "BZ2", "XZ", "LZMA", "TAR", "GZ" }) {
			// The files are made again on each pass, because delete_original removed the previous
			// pass's a.txt.
			Vector items = files(new File(dir, "in"), "a.txt", "one");
			// For GZ an empty compression_type is passed, so the decompressor must detect the
			// format by itself.
			run(job("c", task("Compress", "c", "filePath", dir + "/out/a." + type, "compression_type", type, "delete_original", "true"), task("Decompress", "d", "filePath", dir + "/back/" + type, "compression_type", type.equals("GZ") ? "" : type)), items);
			assertEquals("one", read("back/" + type), type);
		}
		// by extension
		run(job("c", task("Compress", "c", "filePath", dir + "/out/a.7z")), files(new File(dir, "in"), "a.txt", "one"));
		try (SevenZFile z = SevenZFile.builder().setFile(new File(dir, "out/a.7z")).get()) {
			assertEquals("a.txt", z.getNextEntry().getName());
		}
	}

	@Test
	void decompressCap() throws Exception {
		File gz = new File(dir, "big.gz");
		try (OutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
			// 3 MiB of zeros compresses to a small gz, so the cap is set off by the expanded size,
			// not the file size.
			o.write(new byte[3 * 1024 * 1024]);
		}
		Common.System2.put("unzip_max_mb", "1");
		try {
			Properties tracker = run(job("d", task("Decompress", "d", "filePath", dir + "/big")), vec(item(gz)));
			assertEquals("completed-errors", tracker.getProperty("status"));
			assertTrue(log(tracker).contains("expands to more than 1 MB"), log(tracker));
			// No partial output is left behind when the cap stops the step.
			assertFalse(new File(dir, "big").exists());
		} finally {
			Common.System2.remove("unzip_max_mb");
		}
		assertEquals("completed", run(job("d", task("Decompress", "d", "filePath", dir + "/big")), vec(item(gz))).getProperty("status"));
		// Without unzip_max_mb the same file expands in full, to 3145728 bytes.
		assertEquals(3 * 1024 * 1024, new File(dir, "big").length());
	}

	@Test
	void decompressBroken() throws Exception {
		// a file in no known format is tried again, then fails the step
		Vector items = files(dir, "plain.txt", "not compressed");
		Properties tracker = run(job("d", task("Decompress", "d", "filePath", dir + "/back/plain", "retry", "1")), items);
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(log(tracker).contains("Retrying (2)"), log(tracker));
		// a gz cut short fails the step, and the output holds what was decoded (the upload is closed)
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (OutputStream o = new GZIPOutputStream(b)) {
			o.write(random(100000));
		}
		File gz = new File(dir, "cut.gz");
		// Only the first 80000 bytes of the gzip stream of 100000 random bytes are kept, so
		// decoding hits the end of input partway through.
		Files.write(gz.toPath(), Arrays.copyOf(b.toByteArray(), 80000));
		tracker = run(job("d", task("Decompress", "d", "filePath", dir + "/back/cut")), vec(item(gz)));
		assertEquals("completed-errors", tracker.getProperty("status"));
		assertTrue(new File(dir, "back/cut").length() > 0);
	}

	@Test
	void preview() throws Exception {
		Vector items = files(new File(dir, "in"), "a.txt", "one");
		File png = new File(dir, "in/pic.png");
		// A 400x200 black PNG sits beside a plain text file, which has no image to preview.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		items.addElement(item(png));
		Properties tracker = run(job("p", task("Preview", "p")), items);
		assertEquals("completed", tracker.getProperty("status"));
		Properties item = (Properties) out(tracker, "p").elementAt(1);
		assertEquals("400x200", item.getProperty("image_width") + "x" + item.getProperty("image_height"));
		// The preview folder is dir/previews followed by the PNG's absolute path and a trailing
		// slash.
		assertEquals(dir + "/previews" + png.getPath() + "/", item.getProperty("preview_path"));
		BufferedImage p2 = ImageIO.read(new File(item.getProperty("preview_path"), "p2.jpg"));
		// p2.jpg keeps the 2:1 ratio: 400x200 comes out as 160x80.
		assertEquals("160x80", p2.getWidth() + "x" + p2.getHeight());
		assertNull(((Properties) out(tracker, "p").elementAt(0)).getProperty("preview_path"));
	}
}
