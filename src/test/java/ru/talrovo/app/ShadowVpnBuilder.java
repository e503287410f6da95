package ru.talrovo.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part of VpnService.Builder: establish() hands back the read end of a real pipe. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** Write ends, kept open so the tunnel's reader sees no end of data; a test may write packets. */
    public static final List<ParcelFileDescriptor> writeEnds = new ArrayList<>();

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        writeEnds.add(pipe[1]);
        return pipe[0];
    }
}
