package com.ixrofen.myapp;

/* Audioplayer_1596679081_b5aa144a10$17 */
final class Audioplayer_1596679081_b5aa144a10$17 implements DialogCallback {
    final AudioItem item;
    final Audioplayer_1596679081_b5aa144a10 owner;

    Audioplayer_1596679081_b5aa144a10$17(Audioplayer_1596679081_b5aa144a10 audioplayer_1596679081_b5aa144a10, AudioItem audioItem) {
        this.owner = audioplayer_1596679081_b5aa144a10;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3 and opens edit dialog 2 for the item. Without track info, title, artist and
     * album start empty. The comment always starts empty.
     */
    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1596679081_b5aa144a10.access$5300(this.owner);
        this.owner.editUrl = this.item.url;
        if (trackInfo != null) {
            this.owner.editTitle = trackInfo.title;
            this.owner.editArtist = trackInfo.artist;
            this.owner.editAlbum = trackInfo.album;
        } else {
            this.owner.editTitle = "";
            this.owner.editArtist = "";
            this.owner.editAlbum = "";
        }
        this.owner.editComment = "";
        this.owner.editTrackType = this.item.trackType;
        Audioplayer_1596679081_b5aa144a10.access$5100(this.owner);
        this.owner.editingTrack = true;
        Audioplayer_1596679081_b5aa144a10.access$5500(this.owner);
        // Keep this last, so every edit field and editingTrack are set before the dialog is shown.
        this.owner.showDialog(2);
    }
}
