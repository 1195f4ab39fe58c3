// Stand-in for the host's AS2 v1 message engine: not joined yet.
package com.crushftp.client;

import java.net.Socket;
import java.util.Properties;

public class As2Msg {
	public static Properties mdnResponses = new Properties();

	public static Properties algorithmLookup = new Properties();

	public As2Msg() {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Object createMessage(Properties msgInfo, Object data, boolean compress, int signAlg, String signKeystoreFormat, String signKeystorePath, String signKeystorePassword, String signKeyPassword, String signKeyAlias, int encryptAlg, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String fileName, Properties otherParams) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}

	public Properties doPost(Socket sock, String s1, String s2, boolean expect100, Object data, String as2From, String as2To, String subject, String from, String recipientUrl, String s10, boolean b11, String s12, String s13, String s14, boolean b15, String s16, String s17, String s18, String s19, String s20, String s21, String s22, String s23, Properties p24, String s25, String s26, String s27) throws Exception {
		throw new UnsupportedOperationException("not joined yet");
	}
}
