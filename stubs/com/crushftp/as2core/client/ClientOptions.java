// Stand-in for the host's AS2 client options: not joined yet.
package com.crushftp.as2core.client;

public class ClientOptions {
}
