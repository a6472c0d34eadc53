package com.mivorio.dev385961.app388877;

/** A SHOUTcast server's stats, as its 7.html page gives them. */
final class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String currentSong = "";

	/** The one instance that stands for "no stats". */
	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/**
	 * Reads the body of 7.html, "currentlisteners,status,peak,max,unique,bitrate,song", as in
	 * {@code <body>12,1,40,100,11,128,Artist - Song</body>}; the song may hold commas. Null when
	 * the text is not of that form.
	 */
	static ShoutcastInfo parse(String html)
	{
		String body = html.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "").trim();
		String[] fields = body.split(",", 7);
		if(fields.length < 6)
			return null;

		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
		info.currentSong = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}

	String getCurrentSong()
	{
		return currentSong;
	}
}
