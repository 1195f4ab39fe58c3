// Stand-in for the host's preview maker: not joined yet.
package crushftp.handlers;

import java.util.Properties;
import com.crushftp.client.GenericClient;

public class PreviewWorker {
	public Properties prefs = new Properties();

	public boolean checkExtension(String name, Properties item) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public void doConvert(GenericClient c, Properties item, Object o, boolean b1, Properties p, boolean b2) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
