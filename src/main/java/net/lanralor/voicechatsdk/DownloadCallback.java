package net.lanralor.voicechatsdk;

/**
 * Both methods are called on the download worker thread, not the UI thread.
 */
public interface DownloadCallback {
	
	/**
	 * 当下载成功后回调
	 * @param filePath 文件保存路径
	 */
	public void onSuccess(String filePath);
	
	/**
	 * 下载失败后调用
	 * @param error 错误信息
	 */
	public void onError(String error);
}
