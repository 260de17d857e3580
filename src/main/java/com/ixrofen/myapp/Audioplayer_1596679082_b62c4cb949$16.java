package com.ixrofen.myapp;

final class Audioplayer_1596679082_b62c4cb949$16
	implements Downloader.LoadListener
{
	final Audioplayer_1596679082_b62c4cb949 player;
	final AudioItem item;

	Audioplayer_1596679082_b62c4cb949$16(Audioplayer_1596679082_b62c4cb949 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}


	@Override
	public final void onLoaded(DownloadResult downloadresult)
	{
		Audioplayer_1596679082_b62c4cb949.access$3300(player, item, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 store s as the player's error message; all others are
		// ignored.
		if(i != -3 && i != -1)
		{
			return;
		} else
		{
			player.errorMessage = s;
			return;
		}
	}
}
