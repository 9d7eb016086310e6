/*
 * Plain holder for one programme; Channel.ParseEPG fills every field and the screens only read
 * them.
 */
package com.cytazo.tv;

/**
 * One programme of a channel, as Channel.ParseEPG reads it. Times are epoch seconds.
 */
public class ChannelEPG
{
	public String name;
	public long startT, endT;
	public String formattedEPG;
	public String formattedDesc;
	public String recordingUrl;
}
