// Stand-in for the Kakao SDK's KakaoTalkLinkMessageBuilder: build() gives the parts added as a JSON array and starts afresh.
package com.kakao.kakaolink;

import com.kakao.util.KakaoParameterException;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.*;

public class KakaoTalkLinkMessageBuilder {
	private JSONArray parts = new JSONArray();
	KakaoTalkLinkMessageBuilder() {}

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		return add("label", "text", text);
	}

	public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
		return add("image", "src", src, "width", width, "height", height);
	}

	public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
		return add("link", "text", text, "url", url);
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String text) throws KakaoParameterException {
		return add("button", "text", text);
	}

	public String build() throws KakaoParameterException {
		if (parts.length() == 0) throw new KakaoParameterException("nothing was added to the message");
		String message = parts.toString();
		parts = new JSONArray();
		return message;
	}

	private KakaoTalkLinkMessageBuilder add(String type, Object... keysAndValues) throws KakaoParameterException {
		Map<String, Object> part = new LinkedHashMap<>();
		part.put("objtype", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object v = keysAndValues[i + 1];
			if (v == null || "".equals(v)) throw new KakaoParameterException(type + " needs " + keysAndValues[i]);
			part.put((String) keysAndValues[i], v);
		}
		parts.put(new JSONObject(part));
		return this;
	}
}
