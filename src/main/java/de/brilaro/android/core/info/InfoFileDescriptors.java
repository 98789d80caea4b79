/*
 * Lists the targets of this process's open file descriptors by running ls -l on /proc/<pid>/fd and
 * keeping the last space-separated token of each output line. Results are read through
 * getOpenFiles after gatherInformation.
 */
package de.brilaro.android.core.info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InfoFileDescriptors extends Info {

    private List<String> mData;
    Runtime run;

    public InfoFileDescriptors() {
        super(15);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        run = Runtime.getRuntime();
        int pid = android.os.Process.myPid();
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            proc = runtime.exec("ls -l /proc/" + pid + "/fd");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the command could not start, mData is left as it was (null before the first
        // successful run), and completion is still reported.
        if (proc != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            List<String> lines = new ArrayList<String>();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mData = new ArrayList<String>();
            for (String f : lines) {
                // For a descriptor link such as "... 12 -> /dev/null", the last token is the
                // target path "/dev/null".
                String[] split = f.split(" ");
                mData.add(split[split.length - 1]);
            }
        }
        listener.onDone();
    }

    public List<String> getOpenFiles() {
        return mData;
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }

}
