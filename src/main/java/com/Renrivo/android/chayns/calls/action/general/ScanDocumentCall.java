package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "scanDocument": UIFactory.scanDocument. */
public class ScanDocumentCall extends BaseChaynsCall {
    private boolean uploadToPrivateChaynsSpace;
    private DirectExport directExport;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).scanDocument(uploadToPrivateChaynsSpace, directExport, answer());
    }

    /** Where the scanned document goes besides the answer. */
    public static class DirectExport {
        private String uploadUrl;
        private String fileName;

        public String getUploadUrl() {
            return uploadUrl;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
