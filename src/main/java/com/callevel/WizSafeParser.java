package com.callevel;

import java.util.ArrayList;

public class WizSafeParser {

	/**
	 * 서버 응답 줄들에서 tag (예: "<RESULT_CD>") 와 닫는 태그 사이의 값을 꺼낸다. 태그가 없으면 "".
	 */
	public static String xmlParser_String(ArrayList<String> lines, String tag) {
		// The tag must start with '<', so "<RESULT_CD>" becomes "</RESULT_CD>".
		String endTag = "</" + tag.substring(1);

		for (String line : lines) {
			int start = line.indexOf(tag);
			if (start < 0)
				continue;

			start += tag.length();
			int end = line.indexOf(endTag, start);
			// Only the first line holding the tag counts. With no closing tag, the rest of that
			// line is returned.
			return end < 0 ? line.substring(start) : line.substring(start, end);
		}
		return "";
	}
}
