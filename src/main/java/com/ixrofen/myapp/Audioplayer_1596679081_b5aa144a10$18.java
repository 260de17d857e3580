package com.ixrofen.myapp;

/* Audioplayer_1596679081_b5aa144a10$18 */
final class Audioplayer_1596679081_b5aa144a10$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1596679081_b5aa144a10 owner;

    Audioplayer_1596679081_b5aa144a10$18(Audioplayer_1596679081_b5aa144a10 audioplayer_1596679081_b5aa144a10, AudioItem audioItem) {
        this.owner = audioplayer_1596679081_b5aa144a10;
        this.item = audioItem;
    }

    /**
     * Opens edit dialog 2 for the item without track info. Only the URL and track type are filled,
     * and the text fields start empty.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1596679081_b5aa144a10.access$5300(this.owner);
        Audioplayer_1596679081_b5aa144a10.access$5500(this.owner);
        this.owner.editUrl = this.item.url;
        this.owner.editTitle = "";
        this.owner.editArtist = "";
        this.owner.editAlbum = "";
        this.owner.editComment = "";
        this.owner.editTrackType = this.item.trackType;
        Audioplayer_1596679081_b5aa144a10.access$5100(this.owner);
        this.owner.editingTrack = true;
        this.owner.showDialog(2);
    }
}
