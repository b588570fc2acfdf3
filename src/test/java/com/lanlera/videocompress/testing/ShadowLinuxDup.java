package com.lanlera.videocompress.testing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The device's dup(2) for Robolectric, whose libcore has none (Os.dup gives null, and
 * ExifInterface(FileDescriptor) then fails): hands back the same descriptor rewound to its start,
 * which is what the readers of a duplicate (ExifInterface) see on the device.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDup extends ShadowLinux {

    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) {
        try {
            new FileInputStream(fd).getChannel().position(0);
        } catch (IOException ignored) {
            // not a seekable file: read from where it stands
        }
        return fd;
    }
}
