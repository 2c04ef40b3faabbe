/*
 * Extracts a redirect URL from WML markup: parseGameRedirectUrl reads the href of a go tag inside
 * an onenterforward event and accepts only absolute http or https targets, while getWmlRedirectURL
 * is native.
 */
package cn.uc.paysdk.common.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class WmlUtil {
	private static final String contentTypeHeader = "Content-Type";
	private static final String emptyValue = "";

	public static native String getWmlRedirectURL(String html,
			HttpResponse response, String baseUrl);

	// wml格式跳转
	public static String parseGameRedirectUrl(String sourceHtml) {
		String regex = "<onevent\\stype=\\\"onenterforward\\\">\r\n<go\\shref=\\\"(.*)\\\"><\\/go><\\/onevent>";
		Pattern pat = Pattern.compile(regex);
		String value = emptyValue;
		Matcher matcher = pat.matcher(sourceHtml);
		if (matcher.find() && matcher.groupCount() >= 1) {
			value = matcher.group(1);
			value = value.replace("", "&");
			// A relative href such as "pay/next" is replaced by emptyValue instead of being
			// resolved against any base.
			if (!(value.startsWith("http://") || value.startsWith("https://"))) {
				value = emptyValue;
			}
		}
		return value;
	}

}
