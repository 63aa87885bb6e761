/*
 * Splits a limited HTML string into a flat list of spans: text between tags becomes TextSpan
 * objects, <br> becomes a newline span, and <img> with src, width and height becomes an
 * ImageElement. parse scans each '<' through parseTag, which tries parseOpeningTag and then
 * parseClosingTag; other opening tags go into tags with a start index into spans, and their
 * matching closing tag sets the end. Each parse clears spans, tags and openTags first, so the
 * lists hold only the latest result.
 */
package com.dorrodex.utils;

import android.util.Pair;

import java.util.ArrayList;

public class SimpleHtmlParser {
	private ArrayList<Object> spans = new ArrayList<Object>();
	private ArrayList<HtmlTag> tags = new ArrayList<HtmlTag>();
	/**
	 * Tags still awaiting a closing tag; closing matches search from the newest, so nested
	 * same-name tags close innermost first.
	 */
	private ArrayList<HtmlTag> openTags = new ArrayList<HtmlTag>();
	/**
	 * Names are checked with indexOf on this string, so any substring passes; for example "b"
	 * passes because it occurs inside "<br".
	 */
	private String supportedTags = "<font|<img|<a|<br";

	public static class StringPair {
		public String first;
		public String second;
	}

	/**
	 * start and end are indexes into the parser's spans and form a half-open range: a font tag
	 * around one text span at index 0 has start 0 and end 1.
	 */
	public static class HtmlTag {
		public String name;
		public boolean selfClosing;
		public int start, end;
		public ArrayList<Pair<String, String>> attributes = new ArrayList<Pair<String, String>>();

		public String getAttribute(String name) {
			for (Pair<String, String> p : attributes) {
				if (p.first.equals(name))
					return p.second;
			}
			return null;
		}

		/**
		 * tag holds the document from this '<' onward, so searches are bounded by end, its first
		 * '>'; <img src="a.png" width="20"> gives name img, with src a.png and width 20.
		 */
		public void parseAttributes(String tag) {
			attributes.clear();

			if (tag == null || tag.length() == 0)
				return;

			int end = tag.indexOf('>');
			if (end == -1)
				return;

			int pos = 0;
			int iname, iequal, iquote;

			if (tag.charAt(end - 1) == '/') {
				selfClosing = true;
			}

			int bracket = tag.indexOf('<', 0);
			if (tag.charAt(end - 1) == '/')
				iname = end - 1;
			else
				iname = end;

			// The name ends at the first space before '>', else at '>' or at the '/' of '/>'.
			int space = tag.indexOf(' ', 0);
			if (space != -1 && space < end)
				iname = space;
			if (bracket == -1 || iname <= bracket)
				return;

			this.name = tag.substring(bracket + 1, iname);

			// Each attribute follows a space and has the form name="value"
			while (true) {
				pos = tag.indexOf(' ', pos);

				if (pos == -1 || pos >= end)
					break;

				++pos;

				iequal = tag.indexOf("=\"", pos);
				if (iequal != -1) {
					iequal += 2;
					// The value runs to the next double quote and is dropped if that quote lies
					// past '>'.
					iquote = tag.indexOf('"', iequal);
					if (iquote > end)
						iquote = -1;
				} else {
					iquote = -1;
				}
				if (iquote != -1 && iequal != -1) {
					String name = tag.substring(pos, iequal - 2);
					String value = tag.substring(iequal, iquote);

					Pair<String, String> p = new Pair<String, String>(name,
							value);

					attributes.add(p);
				}
				pos++;
			}
		}
	}

	public static class TextSpan {
		public String text = null;
		public String link = null;
		public int color = 0xff000000;
		public int textSize = 10;
		public int backgroundColor = 0;
		public boolean bold = false;
		public boolean italic = false;
		public boolean underline = false;
		public boolean strikethrough = false;
		public String typeface = null;
	}

	public static class ImageElement {
		public String source, alt;
		public int width, height;
	}

	public void clear() {
		spans.clear();
		tags.clear();
		openTags.clear();
	}

	public ArrayList<Object> getSpans() {
		return spans;
	}

	/**
	 * Needs '</', then only characters from 'A' to 'z' up to '>', and a name found in
	 * supportedTags: "</font>" gives "font", while "</font >" gives null because the space stops
	 * the scan.
	 */
	String parseClosingTag(final String html, int position) {
		int rightBracketPosition = -1;
		String result = null;

		if (position != -1 && position + 1 < html.length() && html.charAt(position + 1) == '/') {
			rightBracketPosition = html.indexOf('>', position);
		} else {
			return null;
		}

		String tagContent = null;

		if (rightBracketPosition != -1 && position != -1) {
			tagContent = html.substring(position + 2, rightBracketPosition);
		}

		if (tagContent != null) {
			int length = tagContent.length();
			int i = 0;
			for (; i < length; ++i) {
				char c = tagContent.charAt(i);
				if (c < 'A' || c > 'z')
					break;
			}

			if (i == length && supportedTags.indexOf(tagContent) != -1)
				result = tagContent;
		}
		return result;
	}

	/**
	 * '/' sorts below 'A', so closing tags return null here and parseTag falls back to
	 * parseClosingTag. The name must be 1 to 18 characters and ends at a space or at '>' (before
	 * any '/'), so "<br/>" gives "br".
	 */
	String parseOpeningTag(final String html, int position) {
		String result = null;

		if (position != -1 && position + 1 < html.length()) {
			char c = html.charAt(position + 1);

			if (c < 'A' || c > 'z')
				return null;

			int closingRightBracketPosition = html.indexOf('>', position);
			if (closingRightBracketPosition != -1) {
				char c2 = html.charAt(closingRightBracketPosition - 1);
				if (c2 == '/') {
					closingRightBracketPosition--;
				}

				int spaceCharIndex = html.indexOf(' ', position);
				if (spaceCharIndex != -1
						&& spaceCharIndex < closingRightBracketPosition) {
					closingRightBracketPosition = spaceCharIndex;
				}

				int delta = closingRightBracketPosition - position;
				if (delta > 1 && delta < 20) {
					String tagContent = html.substring(position + 1,
							closingRightBracketPosition);

					if (supportedTags.indexOf(tagContent) != -1)
						result = tagContent;
				}
			}
		}
		return result;
	}

	public ArrayList<HtmlTag> getTags() {
		return tags;
	}

	/**
	 * Joins text spans in order and writes a fixed bracketed placeholder for each image.
	 */
	public String toPlainText() {
		int spanCount = spans.size();
		String result = "";

		for (int i = 0; i < spanCount; ++i) {
			Object span = spans.get(i);

			if (span instanceof TextSpan) {
				TextSpan ts = (TextSpan) span;
				if (ts == null || ts.text == null)
					continue;

				result += ts.text;
			} else if (span instanceof ImageElement) {
				result += "[图片]";
			}
		}

		return result;
	}

	/**
	 * isOpeningTag is a one-element out parameter reporting which parser matched.
	 */
	String parseTag(final String html, int position, boolean[] isOpeningTag) {
		String tagContent = null;

		if (html != null) {

			isOpeningTag[0] = true;
			tagContent = this.parseOpeningTag(html, position);
			if (tagContent == null) {
				isOpeningTag[0] = false;
				tagContent = this.parseClosingTag(html, position);
			}
		}

		return tagContent;
	}

	/**
	 * Returns false for null or empty input, else true; for example, "Hi<br>there" yields the
	 * spans "Hi", "\n" and "there".
	 */
	public boolean parse(final String html) {
		if (html == null)
			return false;

		clear();

		float density = ViewUtils.density;

		int openingTagPosition = -1;
		int closingTagPosition = -1;

		int lastTagEnd = 0; // End position of the last processed tag
		String tag = null;

		int htmlLength = html.length();
		boolean isOpeningTag = false;

		if (htmlLength > 0) {

			/**
			 * Running the cycle we will cut tags from the content and put them
			 * into an array
			 * 
			 * When the cycle ends, it will place the text from the last tag to
			 * the end of the line in the span list
			 */

			String workingString = new String(html);
			openingTagPosition = 0;

			do {
				openingTagPosition = workingString.indexOf('<',
						openingTagPosition);
				if (openingTagPosition == -1)
					break;

				boolean[] bo = new boolean[1];
				tag = parseTag(workingString, openingTagPosition, bo);
				isOpeningTag = bo[0];

				// A '<' that starts no recognised tag stays part of the text, and scanning resumes
				// one character later.
				if (tag == null) {
					++openingTagPosition;
					continue;
				}

				// Cut the text between lastTagEnd (or zero when the first
				// tag is being processed) and openingTagPosition

				String s = null;
				if (openingTagPosition > lastTagEnd) {
					s = workingString.substring(lastTagEnd,
							openingTagPosition);
				} else {
					s = null;
				}

				if (s != null) {
					TextSpan t = new TextSpan();
					t.textSize = 10;
					t.text = s;
					spans.add(t);
				}

				closingTagPosition = workingString.indexOf('>',
						openingTagPosition);
				if (closingTagPosition != -1)
					lastTagEnd = closingTagPosition + 1;

				// -1 marks a tag that ends the document, so no trailing text span is added.
				if (lastTagEnd == htmlLength) {
					lastTagEnd = -1;
				}

				if (!isOpeningTag) {
					HtmlTag descriptionEntry = null;

					int index = -1;

					for (int j = openTags.size() - 1; j >= 0; --j) {
						descriptionEntry = openTags.get(j);
						if (descriptionEntry.name.equals(tag)) {
							index = j;
							break;
						}
					}

					// An unmatched closing tag is ignored; a match records the current span count
					// as its end.
					if (index >= 0) {
						HtmlTag t = openTags.get(index);

						t.end = spans.size();
						openTags.remove(index);
					}
				}
				// Opening tag
				else {
					HtmlTag t = new HtmlTag();

					t.parseAttributes(workingString.substring(openingTagPosition));

					if (tag.equals("img")) {
						t.start = spans.size();

						ImageElement image = new ImageElement();

						String src = t.getAttribute("src");
						String widthString = t.getAttribute("width");
						String heightString = t.getAttribute("height");

						// Without all of src, width and height no image span is added, and start
						// equals end.
						if (src != null && widthString != null
								&& heightString != null) {

							// Decimals are cut at the point, then scaled by density and rounded
							// up: "20.5" at density 1.5 gives 30. Non-numeric text makes parseInt
							// throw out of parse.
							if (widthString.contains(".")) {
								widthString = widthString.substring(0,
										widthString.indexOf('.'));
							}

							if (heightString.contains(".")) {
								heightString = heightString.substring(0,
										heightString.indexOf('.'));
							}

							image.source = src;
							image.width = (int) Math.ceil(Integer
									.parseInt(widthString) * density);
							image.height = (int) Math.ceil(Integer
									.parseInt(heightString) * density);
							
							spans.add(image);
						}

						t.end = spans.size();
						tags.add(t);
					} else if (tag.equals("br")) {
						TextSpan br = new TextSpan();

						br.text = "\n";

						br.backgroundColor = 0;
						br.italic = false;
						br.textSize = 10;
						br.bold = false;
						br.strikethrough = false;
						br.underline = false;
						br.typeface = null;
						spans.add(br);
					} else {
						// Self-closing tags join tags but not openTags, since no closing tag will
						// end them.
						if (!t.selfClosing) {
							t.start = spans.size();
							openTags.add(t);
						}
						tags.add(t);
					}
				}

				++openingTagPosition;
			} while (openingTagPosition != -1);

			// Put text after last tag to the span list

			if (lastTagEnd != -1) {
				String s = workingString.substring(lastTagEnd);

				if (s != null) {
					TextSpan t2 = new TextSpan();
					t2.text = s;

					spans.add(t2);
				}
			}

			return true;
		}
		return false;
	}
}
