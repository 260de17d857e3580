package com.ixrofen.myapp;

final class Audioplayer_1596679082_b62c4cb949$17
	implements DialogCallback
{
	final Audioplayer_1596679082_b62c4cb949 player;
	final AudioItem item;

	Audioplayer_1596679082_b62c4cb949$17(Audioplayer_1596679082_b62c4cb949 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}


	@Override
	public final void onResult(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first. A null trackinfo blanks the title, artist and album so values
		// from the previous track are not shown.
		player.removeDialog(3);
		Audioplayer_1596679082_b62c4cb949.access$5300(player);
		player.trackUrl = item.url;
		if(trackinfo != null)
		{
			player.trackTitle = trackinfo.title;
			player.trackArtist = trackinfo.artist;
			player.trackAlbum = trackinfo.album;
		} else
		{
			player.trackTitle = "";
			player.trackArtist = "";
			player.trackAlbum = "";
		}
		player.trackComment = "";
		player.trackName = item.title;
		Audioplayer_1596679082_b62c4cb949.access$5100(player);
		// This flag is set before dialog 2 is shown.
		player.trackInfoShown = true;
		Audioplayer_1596679082_b62c4cb949.access$5500(player);
		player.showDialog(2);
	}
}
