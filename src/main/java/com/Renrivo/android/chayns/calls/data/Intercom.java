package com.Renrivo.android.chayns.calls.data;

import android.os.Parcel;
import android.os.Parcelable;

/** Data of the communication (intercom) view. */
public class Intercom {

    /** The header the page asks the communication view to show; handed on in a Bundle. */
    public static class IntercomHeader implements Parcelable {
        private String title;
        private String subtitle;
        private String imageUrl;

        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public String getImageUrl() { return imageUrl; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(imageUrl);
        }

        public static final Creator<IntercomHeader> CREATOR = new Creator<IntercomHeader>() {
            @Override
            public IntercomHeader createFromParcel(Parcel in) {
                IntercomHeader header = new IntercomHeader();
                header.title = in.readString();
                header.subtitle = in.readString();
                header.imageUrl = in.readString();
                return header;
            }

            @Override
            public IntercomHeader[] newArray(int size) {
                return new IntercomHeader[size];
            }
        };
    }
}
