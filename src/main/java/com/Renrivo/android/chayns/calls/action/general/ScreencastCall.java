package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.google.gson.JsonObject;
import java.util.ArrayList;

/** Web call "screencast": UiActionFactory.screencast. */
public class ScreencastCall extends BaseChaynsCall {
    private boolean recording;
    private boolean saveInGallery;
    private boolean microphoneEnabled;
    private String uploadUrl;
    private String formParameterName;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler)
            .screencast(answer(), recording, saveInGallery, microphoneEnabled, uploadUrl, formParameterName);
    }

    public static class Result {
        public enum Status {
            RECORDER_ALREADY_RUNNING, STARTED_RECORDING, VIDEO_SAVED_IN_GALLERY, UPLOADED_SUCCESSFULLY, FAILED_UPLOADING,
            FAILED_START_RECORDING, FAILED_GALLERY_ACCESS, STOPPED_RECORDING, FINISHED
        }

        private final Status status;
        private final String message;
        private final ArrayList<JsonObject> response;

        public Result(Status status) {
            this(status, null, null);
        }

        public Result(Status status, String message) {
            this(status, message, null);
        }

        public Result(Status status, String message, ArrayList<JsonObject> response) {
            this.status = status;
            this.message = message;
            this.response = response;
        }
    }
}
