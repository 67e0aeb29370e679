// Host stand-in: the messenger's file names of documents.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class FileLoader {
    public static String getDocumentFileName(TLRPC.Document document) {
        return document == null || document.file_name == null ? "" : document.file_name;
    }
}
