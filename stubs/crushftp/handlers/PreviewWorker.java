// Stand-in for the host's preview maker: scales images with javax.imageio into the preview folder.
package crushftp.handlers;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import javax.imageio.ImageIO;

/**
 * prefs holds fixed defaults from the constructor, and doConvert reads only preview_sizes from
 * them. checkExtension takes the text after a name's last dot, so "a.PNG" passes when ImageIO
 * reads png, and a name with no dot never passes.
 */
public class PreviewWorker {
	public Properties prefs = new Properties();

	public PreviewWorker() {
		prefs.put("preview_enabled", "true");
		prefs.put("preview_debug", "false");
		prefs.put("preview_command_line", "javax.imageio");
		prefs.put("preview_sizes", "80x80,160x160");
	}

	// the extensions javax.imageio reads
	public boolean checkExtension(String name, Properties item) throws Exception {
		String exts = "," + String.join(",", ImageIO.getReaderFileSuffixes()).toLowerCase() + ",";
		return name.indexOf('.') >= 0 && exts.indexOf("," + name.substring(name.lastIndexOf('.') + 1).toLowerCase() + ",") >= 0;
	}

	// p1.jpg, p2.jpg... one per preview_sizes entry (WxH, aspect kept, never enlarged), in previews/ in the
	// jobs folder + the file's path; metainfo gets that folder and the image size
	public void doConvert(GenericClient c, Properties item, Object o, boolean b1, Properties metainfo, boolean b2) throws Exception {
		String path = new VRL(item.getProperty("url")).getPath();
		BufferedImage img;
		try (InputStream in = c.download(path, 0, -1, true)) {
			img = ImageIO.read(in);
		}
		if (img == null)
			throw new Exception("Not a readable image: " + path);
		File dir = new File(System.getProperty("crushftp.jobs_location", "./") + "previews/" + path);
		dir.mkdirs();
		String[] sizes = prefs.getProperty("preview_sizes").split(",");
		for (int x = 0; x < sizes.length; x++) {
			String[] wh = sizes[x].trim().split("x");
			double scale = Math.min(1, Math.min(Double.parseDouble(wh[0]) / img.getWidth(), Double.parseDouble(wh[1]) / img.getHeight()));
			int w = Math.max(1, (int) Math.round(img.getWidth() * scale)), h = Math.max(1, (int) Math.round(img.getHeight() * scale));
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
			g.dispose();
			ImageIO.write(t, "jpg", new File(dir, "p" + (x + 1) + ".jpg"));
		}
		metainfo.put("preview_path", dir.getPath() + "/");
		metainfo.put("image_width", "" + img.getWidth());
		metainfo.put("image_height", "" + img.getHeight());
	}
}
