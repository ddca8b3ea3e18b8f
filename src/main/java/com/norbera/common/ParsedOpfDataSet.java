/*
 * Keeps three parallel lists that only AddChapter and Clear change, so index i in each list
 * belongs to the same chapter. Every getter returns "" for an index out of range instead of
 * throwing.
 */
package com.norbera.common;

import java.util.ArrayList;

/**
 * What ParseOpf read from an xpub package file (OEBPS/default.opf): the package title and, for
 * each chapter (one slide) in reading order, its slide image (jpg) and its overlay image (png),
 * as paths relative to the OEBPS folder.
 */
public class ParsedOpfDataSet {
	private String title = "";
	private final ArrayList<String> chapterList = new ArrayList<String>();
	private final ArrayList<String> jpgList = new ArrayList<String>();
	private final ArrayList<String> pngList = new ArrayList<String>();

	public void Clear() {
		title = "";
		chapterList.clear();
		jpgList.clear();
		pngList.clear();
	}

	public void SetTitle(String s) {
		// A null title becomes "" and surrounding whitespace is trimmed, so GetTitle never returns
		// null.
		title = (s == null) ? "" : s.trim();
	}

	public String GetTitle() {
		return title;
	}

	public void AddChapter(String chapter, String jpg, String png) {
		chapterList.add(chapter);
		jpgList.add(jpg);
		pngList.add(png);
	}

	public int GetNumChapters() {
		return chapterList.size();
	}

	public String GetChapterFile(int i) {
		return (i >= 0 && i < chapterList.size()) ? chapterList.get(i) : "";
	}

	public String GetJpgFile(int i) {
		return (i >= 0 && i < jpgList.size()) ? jpgList.get(i) : "";
	}

	public String GetPngFile(int i) {
		return (i >= 0 && i < pngList.size()) ? pngList.get(i) : "";
	}
}
