package unnamed;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of the BLE scan upload (protobuf wire format, package unnamed): a scan of the devices near a
 * scanned code, with the scanning device, its time and position.
 */
public final class Blescan {
    private Blescan() {
    }

    /** A message: its fields in the protobuf wire format. */
    public abstract static class Message {
        abstract void writeTo(CodedOutputStream out) throws IOException;

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                writeTo(out);
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static void write(CodedOutputStream out, int field, String value) throws IOException {
            if (value != null && !value.isEmpty()) out.writeString(field, value);
        }

        static void write(CodedOutputStream out, int field, Message value) throws IOException {
            if (value != null) out.writeByteArray(field, value.toByteArray());
        }
    }

    public static final class ScanDevice extends Message {
        private String uniqueDeviceId, operatingSystem, osVersion;

        public static Builder newBuilder() { return new Builder(); }

        void writeTo(CodedOutputStream out) throws IOException {
            write(out, 1, uniqueDeviceId);
            write(out, 2, operatingSystem);
            write(out, 3, osVersion);
        }

        public static final class Builder {
            private final ScanDevice m = new ScanDevice();
            public Builder setUniqueDeviceId(String v) { m.uniqueDeviceId = v; return this; }
            public Builder setOperatingSystem(String v) { m.operatingSystem = v; return this; }
            public Builder setOsVersion(String v) { m.osVersion = v; return this; }
            public ScanDevice build() { return m; }
        }
    }

    public static final class GeoPoint extends Message {
        private double latitude, longitude;

        public static Builder newBuilder() { return new Builder(); }

        void writeTo(CodedOutputStream out) throws IOException {
            out.writeDouble(1, latitude);
            out.writeDouble(2, longitude);
        }

        public static final class Builder {
            private final GeoPoint m = new GeoPoint();
            public Builder setLatitude(double v) { m.latitude = v; return this; }
            public Builder setLongitude(double v) { m.longitude = v; return this; }
            public GeoPoint build() { return m; }
        }
    }

    public static final class ProtoDateTimeOffset extends Message {
        private long timestamp;
        private double offsetMinutes;

        public static Builder newBuilder() { return new Builder(); }

        void writeTo(CodedOutputStream out) throws IOException {
            out.writeInt64(1, timestamp);
            out.writeDouble(2, offsetMinutes);
        }

        public static final class Builder {
            private final ProtoDateTimeOffset m = new ProtoDateTimeOffset();
            public Builder setTimestamp(long v) { m.timestamp = v; return this; }
            public Builder setOffsetMinutes(double v) { m.offsetMinutes = v; return this; }
            public ProtoDateTimeOffset build() { return m; }
        }
    }

    /** A device seen in the scan: its address, name and signal strength. */
    public static final class NearbyDevice extends Message {
        private String address, name;
        private int rssi;

        public static Builder newBuilder() { return new Builder(); }

        void writeTo(CodedOutputStream out) throws IOException {
            write(out, 1, address);
            write(out, 2, name);
            out.writeInt32(3, rssi);
        }

        public static final class Builder {
            private final NearbyDevice m = new NearbyDevice();
            public Builder setAddress(String v) { m.address = v; return this; }
            public Builder setName(String v) { m.name = v; return this; }
            public Builder setRssi(int v) { m.rssi = v; return this; }
            public NearbyDevice build() { return m; }
        }
    }

    public static final class Scan extends Message {
        private String callingCode;
        private ProtoDateTimeOffset deviceTime;
        private ScanDevice scanDevice;
        private final List<NearbyDevice> nearbyDevices = new ArrayList<>();
        private GeoPoint position;

        public static Builder newBuilder() { return new Builder(); }

        void writeTo(CodedOutputStream out) throws IOException {
            write(out, 1, callingCode);
            write(out, 2, deviceTime);
            write(out, 3, scanDevice);
            for (NearbyDevice d : nearbyDevices) write(out, 4, d);
            write(out, 5, position);
        }

        public static final class Builder {
            private final Scan m = new Scan();
            public Builder setCallingCode(String v) { m.callingCode = v; return this; }
            public Builder setDeviceTime(ProtoDateTimeOffset v) { m.deviceTime = v; return this; }
            public Builder setScanDevice(ScanDevice v) { m.scanDevice = v; return this; }
            public Builder addAllNearbyDevices(Iterable<? extends NearbyDevice> v) {
                for (NearbyDevice d : v) if (d != null) m.nearbyDevices.add(d);
                return this;
            }
            public Builder setPosition(GeoPoint v) { m.position = v; return this; }
            public Scan build() { return m; }
        }
    }
}
