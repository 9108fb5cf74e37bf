/*
 * Gives the downloader the public key held in the static field, which must be set before the
 * service asks for it.
 */
package welritec.game;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * 下载obb文件的服务
 */
public class ObbDownloaderService extends DownloaderService {

	/**
	 * Google Play授权公钥，由ObbDownloaderActivity从channel.properties读入
	 */
	public static String BASE64_PUBLIC_KEY;

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
