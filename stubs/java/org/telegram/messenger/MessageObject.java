// Host stand-in: the messenger's message wrapper, with the media kinds the project tells apart.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public CharSequence caption;

    public MessageObject(TLRPC.Message message) {
        messageOwner = message;
        messageText = message.message;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return messageOwner.dialog_id;
    }

    public boolean isOutOwner() {
        return messageOwner.out;
    }

    public TLRPC.Document getDocument() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaDocument ? messageOwner.media.document : null;
    }

    private String mime() {
        TLRPC.Document document = getDocument();
        return document == null || document.mime_type == null ? "" : document.mime_type;
    }

    public boolean isWebpage() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaWebPage;
    }

    public boolean isPhoto() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaPhoto;
    }

    /**
     * Decided by mime type alone in this stub; the messenger also requires a sticker attribute on
     * the document.
     */
    public boolean isSticker() {
        return mime().equals("image/webp");
    }

    public boolean isAnimatedSticker() {
        return mime().equals("application/x-tgsticker");
    }

    public boolean isVideo() {
        return mime().startsWith("video/");
    }

    public boolean isRoundVideo() {
        return getDocument() != null && getDocument().round_message;
    }

    /**
     * The messenger tells voice notes by the voice flag of the audio attribute, not by mime type
     * as here.
     */
    public boolean isVoice() {
        return mime().equals("audio/ogg");
    }

    public boolean isMusic() {
        return mime().startsWith("audio/") && !isVoice();
    }

    public boolean isDocument() {
        return getDocument() != null;
    }

    public boolean isMediaEmpty() {
        return messageOwner.media == null || messageOwner.media instanceof TLRPC.TL_messageMediaEmpty;
    }
}
