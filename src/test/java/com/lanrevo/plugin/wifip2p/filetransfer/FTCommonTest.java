/*
 * Checks that FTCommon.generateReqList turns FileInfo entries into transfer requests only for
 * files whose path does not exist on disk, copying path, name, md5 and fileSize into each request.
 */
package com.lanrevo.plugin.wifip2p.filetransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FTCommonTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void requestsOnlyFilesNotYetOnDisk() throws Exception {
        List<FileInfo> infos = new ArrayList<>();
        // have.txt is created on disk by newFile; need.txt is only a File object and never exists.
        for (File f : new File[] {tmp.newFile("have.txt"), new File(tmp.getRoot(), "need.txt")}) {
            FileInfo i = new FileInfo();
            i.name = f.getName();
            i.path = f.getPath();
            i.md5 = "m-" + f.getName();
            i.fileSize = 7;
            infos.add(i);
        }
        ArrayList<FileTransferRequest> reqs = FTCommon.generateReqList(infos);
        assertEquals(1, reqs.size());
        FileTransferRequest r = reqs.get(0);
        // All four fields are compared in one string, so a mismatch shows every field at once.
        assertEquals(infos.get(1).path + " need.txt m-need.txt 7", r.path + " " + r.name + " " + r.md5 + " " + r.fileSize);
    }
}
