package cn.uc.gamesdk.sa.iface.open;

/**
 * The game's callback: a status code (0 is success) and the data.
 */
public interface UCCallbackListener<T> {
	void callback(int statusCode, T data);
}
