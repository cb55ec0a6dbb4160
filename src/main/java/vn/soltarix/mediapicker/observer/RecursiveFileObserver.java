package vn.soltarix.mediapicker.observer;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * <p>
 * Monitor all changes in the folder
 */
public class RecursiveFileObserver extends FileObserver {

    String path;
    int mask;
    List<SubdirectoryObserver> subObservers;

    private FileEventListener mListener;

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        this.path = path;
        this.mask = mask;
    }

    public void setListener(FileEventListener listener) {
        mListener = listener;
    }

    @Override
    public void startWatching() {
        if (subObservers != null) {
            return;
        }

        subObservers = new ArrayList<>();

        // Stack for building the list of subdirectories
        Stack stack = new Stack();

        // Push the root of our tree onto the stack
        stack.push(path);

        // Build a list of all subdirectories in the tree whose root is
        // the directory that this object is observing.
        while (!stack.empty()) {
            String parent = (String) stack.pop();
            subObservers.add(new SubdirectoryObserver(parent, mask));
            File path = new File(parent);
            File[] files = path.listFiles();
            if (files == null) continue;
            for (int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory() && !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
                    stack.push(files[i].getPath());
                }
            }
        }

        // Iterate over list of subdirectories, creating and starting
        // a new observer for each one.
        for (int i = 0; i < subObservers.size(); i++) {
            subObservers.get(i).startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (subObservers == null) {
            return;
        }
        for (int i = 0; i < subObservers.size(); i++) {
            subObservers.get(i).stopWatching();
        }
        subObservers.clear();
        subObservers = null;
    }


    /**
     * Here is the real handle code
     */
    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            case FileObserver.CREATE:
                if (mListener != null) {
                    mListener.onFileChanged(new File(path));
                }
                break;
        }
    }


    private class SubdirectoryObserver extends FileObserver {
        private String mPath;

        public SubdirectoryObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            String newPath = mPath + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }

    public interface FileEventListener {
        void onFileChanged(File file);
    }
}
