package com.ixrofen.myapp;

final class Audioplayer_1596679082_b62c4cb949$18
	implements Runnable
{
	final Audioplayer_1596679082_b62c4cb949 player;
	final AudioItem item;

	Audioplayer_1596679082_b62c4cb949$18(Audioplayer_1596679082_b62c4cb949 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}


	@Override
	public final void run()
	{
		// This is the same as the DialogCallback path but with no track info, so all fields are
		// blanked. Here access$5500 runs before the fields are set.
		player.removeDialog(3);
		Audioplayer_1596679082_b62c4cb949.access$5300(player);
		Audioplayer_1596679082_b62c4cb949.access$5500(player);
		player.trackUrl = item.url;
		player.trackTitle = "";
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackComment = "";
		player.trackName = item.title;
		Audioplayer_1596679082_b62c4cb949.access$5100(player);
		player.trackInfoShown = true;
		player.showDialog(2);
	}
}
