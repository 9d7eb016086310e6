/*
 * Holds the words of a voice search between Init and Clear, and searchIsOn only tests for a
 * non-null array.
 */
package com.cytazo.tv;

import java.util.Locale;

/**
 * The words of a voice search. While it is on, Search accepts a text only when every word is in
 * it, ignoring case.
 */
public class Sentence
{
	private String[] words;

	public void Init(String[] words)
	{
		this.words = words;
	}

	public boolean searchIsOn()
	{
		return words != null;
	}

	public boolean Search(String text)
	{
		String lower = text.toLowerCase(Locale.US);
		// Needs Init first, since a null words array makes this loop throw. An empty array accepts
		// every text, and words {"news", "late"} accept "Late News".
		for (String word : words)
			if (!lower.contains(word.toLowerCase(Locale.US)))
				return false;
		return true;
	}

	public void Clear()
	{
		words = null;
	}
}
