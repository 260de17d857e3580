package com.ixrofen.myapp;

/* Audioplayer_1596679081_b5aa144a10$16 */
final class Audioplayer_1596679081_b5aa144a10$16 implements Downloader.LoadListener {
    final AudioItem item;
    final Audioplayer_1596679081_b5aa144a10 owner;

    Audioplayer_1596679081_b5aa144a10$16(Audioplayer_1596679081_b5aa144a10 audioplayer_1596679081_b5aa144a10, AudioItem audioItem) {
        this.owner = audioplayer_1596679081_b5aa144a10;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadResult) {
        // Passes the result to the owner together with the item this listener was made for.
        Audioplayer_1596679081_b5aa144a10.access$3300(this.owner, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep the message as the owner's download error. Other status codes
        // are ignored.
        if (code == -3 || code == -1) {
            this.owner.downloadError = message;
        }
    }
}
